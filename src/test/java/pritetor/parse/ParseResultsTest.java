/*
 * Tests ParseResults.main end to end by writing the benchmark's serialized metric maps for each
 * rate into a fresh temporary directory, running main on it, and reading back the CSV files it
 * produces there. Each test builds input through the helpers, which fill every component and task
 * with the same sample series, so expected values follow from simple arithmetic on the window
 * samples. The assertions fix row layout, the per-task then cross-task averaging, throughput
 * scaling and the defaults used for missing files.
 */
package pritetor.parse;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ParseResultsTest {
	/**
	 * Detail and summary rows are expected in this order, so tests index rows by a component's
	 * position here.
	 */
	private static final String[] COMPONENTS = {"SenMLParseBoltPREDSYS", "DecisionTreeClassifyBolt", "LinearRegressionPredictorBolt", "BlockWindowAverageBolt", "ErrorEstimationBolt", "MQTTPublishBolt_Sink"};
	private static final String SINK = "MQTTPublishBolt_Sink";
	private static final String OP_HEADER = "capacity,execute-latency,execute-count,wait-latency,empty-time,queue-time";

	/**
	 * JUnit supplies a new empty directory for each test, so files from one test never reach
	 * another.
	 */
	@TempDir
	Path dir;

	/**
	 * Writes pred_l's input for one rate as the benchmark does: every component has tasks 1 and 2
	 * with the given series for each op metric, the sink has them for the topology metrics too, and
	 * a null backPressure leaves that file out.
	 */
	private void input(String rate, List<Object> task1, List<Object> task2, String backPressure) throws IOException {
		// Every component gets op metrics, but only the sink appears in the topology map.
		HashMap<String, HashMap<Integer, HashMap<String, List<Object>>>> op = new HashMap<>();
		HashMap<String, HashMap<Integer, HashMap<String, List<Object>>>> topo = new HashMap<>();
		for (String id : COMPONENTS) {
			op.put(id, tasks(OP_HEADER.split(","), task1, task2));
		}
		topo.put(SINK, tasks(new String[] {"topo-throughput", "topo-latency"}, task1, task2));
		serialize("pred_l_" + rate + "OpMetrics", op);
		serialize("pred_l_" + rate + "TopoMetrics", topo);
		if (backPressure != null) {
			Files.write(dir.resolve("pred_l_" + rate + "BackPressure"), backPressure.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static HashMap<Integer, HashMap<String, List<Object>>> tasks(String[] metrics, List<Object> task1, List<Object> task2) {
		HashMap<Integer, HashMap<String, List<Object>>> tasks = new HashMap<>();
		tasks.put(1, new HashMap<String, List<Object>>());
		tasks.put(2, new HashMap<String, List<Object>>());
		for (String metric : metrics) {
			// Each metric gets its own copy of the series, so all six op metrics of a task carry
			// identical samples and identical summaries.
			tasks.get(1).put(metric, new ArrayList<Object>(task1));
			tasks.get(2).put(metric, new ArrayList<Object>(task2));
		}
		return tasks;
	}

	private void serialize(String file, Object metrics) throws IOException {
		// Closing the stream in try-with-resources flushes the object before main reads the file.
		try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(dir.resolve(file)))) {
			out.writeObject(metrics);
		}
	}

	private List<String> run(String rates) throws IOException {
		// Arguments are topology name, comma-separated rates, input and output directory, and the
		// label written as the topology summary's first line.
		ParseResults.main(new String[] {"pred_l", rates, dir.toString(), "pred.jar"});
		return read("pred_l_topo_summary.csv");
	}

	private List<String> read(String file) throws IOException {
		return Files.readAllLines(dir.resolve(file));
	}

	@Test
	void writesDetailsAndSummariesForEachRate() throws IOException {
		// Eight samples: the averaged window holds index 5 alone.
		input("100", Arrays.<Object>asList(1, 2, 3, 4, 5, 6, 7, 8), Arrays.<Object>asList(0, 0, 0, 0, 0, 60, 0, 0), "3");
		input("200", Arrays.<Object>asList(2, 4, 6, 8, 10, 12, 14, 16), Arrays.<Object>asList(0, 0, 0, 0, 0, 120, 0, 0), "5");

		List<String> topoSummary = run("100,200");

		// Detail cells join a task's samples with ampersands rather than commas.
		String series = "1&2&3&4&5&6&7&8";
		String series2 = "0&0&0&0&0&60&0&0";
		List<String> opDetails = read("pred_l_op_details.csv");
		assertEquals("pred_l_100", opDetails.get(0));
		assertEquals("componentId,taskId," + OP_HEADER, opDetails.get(1));
		for (int c = 0; c < COMPONENTS.length; c++) {
			assertEquals(COMPONENTS[c] + ",1," + String.join(",", Collections.nCopies(6, series)), opDetails.get(2 + 2 * c));
			assertEquals(COMPONENTS[c] + ",2," + String.join(",", Collections.nCopies(6, series2)), opDetails.get(3 + 2 * c));
		}
		// Each rate's block is a name line, a header, twelve task rows and a blank line, so the
		// second block starts at index 15.
		assertEquals("pred_l_200", opDetails.get(15));

		List<String> topoDetails = read("pred_l_topo_details.csv");
		assertEquals(Arrays.asList("pred_l_100", "componentId,taskId,topo-throughput,topo-latency",
				SINK + ",1," + series + "," + series, SINK + ",2," + series2 + "," + series2, ""), topoDetails.subList(0, 5));

		List<String> opSummary = read("pred_l_op_summary.csv");
		assertEquals("componentId," + OP_HEADER, opSummary.get(1));
		for (int c = 0; c < COMPONENTS.length; c++) {
			// With only index 5 averaged, rate 100 gives (6 + 60) / 2 = 33.0 and rate 200 gives
			// (12 + 120) / 2 = 66.0.
			assertEquals(COMPONENTS[c] + ",33.0,33.0,33.0,33.0,33.0,33.0", opSummary.get(2 + c));
			// Summary blocks are nine lines long, so the second rate's rows start at 9 + 2 = 11.
			assertEquals(COMPONENTS[c] + ",66.0,66.0,66.0,66.0,66.0,66.0", opSummary.get(11 + c));
		}

		// Throughput 33.0 / 30 = 1.1 and 66.0 / 30 = 2.2; backpressure is copied from each rate's
		// file.
		assertEquals(Arrays.asList("pred.jar", "Input-Rate," + SINK + "_topo-throughput," + SINK + "_topo-latency,backpressure",
				"100,1.1,33.0,3", "200,2.2,66.0,5"), topoSummary.subList(0, 4));
	}

	@Test
	void summaryAveragesPositiveWindowSamplesPerTaskThenAcrossTasks() throws IOException {
		// Twenty-four samples: the window is indices 13 to 17; a null, a negative, a zero and the
		// neighbours are left out.
		List<Object> task1 = new ArrayList<Object>(Collections.nCopies(24, (Object) 1000));
		task1.set(13, 20);
		task1.set(14, null);
		task1.set(15, -5);
		task1.set(16, 0);
		task1.set(17, 40);
		// Eight samples: the window is index 5 alone. The tasks average to (30 + 90) / 2 = 60, not (20 + 40 + 90) / 3.
		List<Object> task2 = Arrays.<Object>asList(1000, 1000, 1000, 1000, 1000, 90, 1000, 1000);
		input("100", task1, task2, "0");

		List<String> topoSummary = run("100");

		// Task one's window keeps only 20 and 40, averaging 30, which joins task two's 90.
		assertEquals(COMPONENTS[0] + ",60.0,60.0,60.0,60.0,60.0,60.0", read("pred_l_op_summary.csv").get(2));
		// Throughput is divided by 30; latency is not.
		assertEquals("100,2.0,60.0,0", topoSummary.get(2));
	}

	@Test
	void backpressureKeepsTheFirstLineAndMissingFilesGiveMinusOneOrNaN() throws IOException {
		// Both tasks average 30 over the window, giving latency 30.0 and throughput 30 / 30 = 1.0.
		List<Object> samples = Arrays.<Object>asList(0, 0, 0, 0, 0, 30, 0, 0);
		// Only the first line, 7, reaches the summary; 99 is ignored.
		input("100", samples, samples, "7\n99\n");
		input("200", samples, samples, null);
		// Rate 200 keeps its TopoMetrics file, so its topology summary still shows 1.0 and 30.0.
		Files.delete(dir.resolve("pred_l_200OpMetrics"));

		List<String> topoSummary = run("100,200");

		assertEquals(Arrays.asList("100,1.0,30.0,7", "200,1.0,30.0,-1"), topoSummary.subList(2, 4));
		// Without its OpMetrics file, rate 200 has no detail rows and NaN summaries.
		assertEquals(Arrays.asList("pred_l_200", "componentId,taskId," + OP_HEADER, ""), read("pred_l_op_details.csv").subList(15, 18));
		// Index 11 is the first component row of rate 200's summary block.
		assertEquals(COMPONENTS[0] + ",NaN,NaN,NaN,NaN,NaN,NaN", read("pred_l_op_summary.csv").get(11));
	}
}
