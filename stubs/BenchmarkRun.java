/*
 * Stand-in for the benchmark run that leaves the program's input: Apache Storm topologies with a
 * metrics collector, which cannot run here. For each input rate it writes, into one directory,
 * <topology>_<rate>OpMetrics and <topology>_<rate>TopoMetrics (Java-serialized maps of component
 * id to task id to metric name to samples) and <topology>_<rate>BackPressure (the value on its
 * first line). Every named component gets two tasks and every op metric; each id ending in _Sink
 * also gets the topology metrics. Samples are computed from the rate, the task and the index.
 *
 * Usage: java stubs/BenchmarkRun.java <dir> <topology> <rates> <component ids>
 * (rates and component ids comma-separated)
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class BenchmarkRun {
	private static final int SAMPLES = 20;
	private static final List<String> OP_METRICS = Arrays.asList("capacity", "execute-latency", "execute-count", "wait-latency", "empty-time", "queue-time");
	private static final List<String> TOPO_METRICS = Arrays.asList("topo-throughput", "topo-latency");

	public static void main(String[] args) throws IOException {
		File dir = new File(args[0]);
		dir.mkdirs();
		String[] componentIds = args[3].split(",");
		for (String rate : args[2].split(",")) {
			double tuplesPerSecond = Double.parseDouble(rate);
			HashMap<String, HashMap<Integer, HashMap<String, List<Object>>>> opMetrics = new HashMap<>();
			HashMap<String, HashMap<Integer, HashMap<String, List<Object>>>> topoMetrics = new HashMap<>();
			for (int c = 0; c < componentIds.length; c++) {
				// Storm numbers tasks across the whole topology; each component here has two.
				opMetrics.put(componentIds[c], tasks(OP_METRICS, tuplesPerSecond, 2 * c + 1));
				if (componentIds[c].endsWith("_Sink")) {
					topoMetrics.put(componentIds[c], tasks(TOPO_METRICS, tuplesPerSecond, 2 * c + 1));
				}
			}
			String prefix = new File(dir, args[1] + "_" + rate).getPath();
			serialize(prefix + "OpMetrics", opMetrics);
			serialize(prefix + "TopoMetrics", topoMetrics);
			try (PrintWriter out = new PrintWriter(prefix + "BackPressure")) {
				// Backpressure events grow with the rate.
				out.println((long) (tuplesPerSecond / 500));
			}
		}
	}

	private static HashMap<Integer, HashMap<String, List<Object>>> tasks(List<String> metrics, double rate, int firstTask) {
		HashMap<Integer, HashMap<String, List<Object>>> tasks = new HashMap<>();
		for (int task = firstTask; task < firstTask + 2; task++) {
			HashMap<String, List<Object>> series = new HashMap<>();
			for (String metric : metrics) {
				List<Object> samples = new ArrayList<>();
				for (int i = 0; i < SAMPLES; i++) {
					samples.add(sample(metric, rate, task, i));
				}
				series.put(metric, samples);
			}
			tasks.put(task, series);
		}
		return tasks;
	}

	private static double sample(String metric, double rate, int task, int index) {
		// Each task's load swings by up to a fifth across the samples.
		double swing = 1 + ((index + task) % 5) / 20.0;
		switch (metric) {
		case "capacity":
			return Math.min(1, rate / 2000) * swing;
		case "execute-count":
		case "topo-throughput":
			// Tuples counted over a 30-second bucket, split between the two tasks.
			return rate * 30 / 2 * swing;
		default:
			// Latencies and times in milliseconds, longer at higher rates.
			return (1 + rate / 1000) * swing;
		}
	}

	private static void serialize(String file, Object metrics) throws IOException {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(metrics);
		}
	}
}
