/*
 * Builds CSV reports for one topology run at several input rates from metric files in a single
 * directory. run fills the per-rate maps by reading each rate's operator and topology metric
 * files, which hold Java-serialized nested maps, and each rate's backpressure file. It then writes
 * a details CSV and a summary CSV for operators and for the topology into the same directory. The
 * summaries reduce each task's sample series to one average and then average the tasks of each
 * component. The fixed tables built in the constructor set which components, sinks and metric
 * columns appear and in what order.
 */
package pritetor.parse;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each instance handles one topology name, and its maps are filled and read within a single call
 * to run.
 */
public class ParseResults {
	private final String topoName;
	private final String[] inputRates;
	private final String path;
	private final String jarName;
	/**
	 * Keys are topology names; each list gives the row order for components in the operator CSVs.
	 */
	private final Map<String, List<String>> topoToComponents;
	/**
	 * Sinks are the components whose topology-level metrics go into the topology CSVs, in this
	 * order.
	 */
	private final Map<String, List<String>> topoToSinks;
	private final List<String> opMetrics;
	private final List<String> topoMetrics;
	/**
	 * Nesting is input rate, component id, task id, metric name, then the raw sample list,
	 * matching what readMetricsFromFile returns for each rate.
	 */
	private final Map<String, Map<String, Map<Integer, Map<String, List<Object>>>>> opMetricsDetails;
	/**
	 * Nesting is input rate, component id, metric name, then one averaged value built by
	 * metricsToSummary.
	 */
	private final Map<String, Map<String, Map<String, Double>>> opMetricsSummary;
	private final Map<String, Map<String, Map<Integer, Map<String, List<Object>>>>> topoMetricsDetails;
	private final Map<String, Map<String, Map<String, Double>>> topoMetricsSummary;
	/**
	 * Maps each input rate to the first line of its backpressure file, or "-1" when that file
	 * could not be read.
	 */
	private final Map<String, String> backPressure;
	
	public static void main(String[] args) {
		// Arguments are topology name, comma-separated input rates, directory path and jar name;
		// fewer than four arguments throws ArrayIndexOutOfBoundsException.
		String topoName = args[0];
		// Rates stay strings, since they are only used to build file names and CSV labels.
		String[] inputRates = args[1].split(",");
		String path = args[2];
		String jarName = args[3];
		ParseResults parseResults = new ParseResults(topoName, inputRates, path, jarName);
		parseResults.run();
	}
	
	public ParseResults(String topoName, String[] inputRates, String path, String jarName) {
		this.topoName = topoName;
		this.inputRates = inputRates;
		this.path = path;
		this.jarName = jarName;
		topoToComponents = new HashMap<String, List<String>>();
		
		// topoName must be one of these keys; any other name leaves the component and sink lists
		// null for the writers.
		topoToComponents.put("etl_l", Arrays.asList( new String[] {"SenMlParseBolt", "RangeFilterBolt", "BloomFilterBolt", "InterpolationBolt", "JoinBolt", "AnnotationBolt", "AzureInsert_Sink", "CsvToSenMLBolt", "PublishBolt_Sink"} ));
		topoToComponents.put("etl_h", Arrays.asList( new String[] {"SenMlParseBolt", "RangeFilterBolt", "BloomFilterBolt", "InterpolationBolt", "JoinBolt", "AnnotationBolt", "AzureInsert_Sink", "CsvToSenMLBolt", "PublishBolt_Sink"} ));
		topoToComponents.put("pred_l", Arrays.asList( new String[] {"SenMLParseBoltPREDSYS", "DecisionTreeClassifyBolt", "LinearRegressionPredictorBolt", "BlockWindowAverageBolt", "ErrorEstimationBolt", "MQTTPublishBolt_Sink"} ));
		topoToComponents.put("pred_h", Arrays.asList( new String[] {"SenMLParseBoltPREDSYS", "DecisionTreeClassifyBolt", "LinearRegressionPredictorBolt", "BlockWindowAverageBolt", "ErrorEstimationBolt", "MQTTPublishBolt_Sink"} ));
		topoToComponents.put("stat_l", Arrays.asList( new String[] {"ParseProjectSYSBolt", "BloomFilterCheckBolt", "KalmanFilterBolt", "SimpleLinearRegressionPredictorBolt", "SecondOrderMomentBolt", "DistinctApproxCountBolt", "MQTTPublishTaskBolt_Sink"} ));
		topoToComponents.put("stat_h", Arrays.asList( new String[] {"ParseProjectSYSBolt", "BloomFilterCheckBolt", "KalmanFilterBolt", "SimpleLinearRegressionPredictorBolt", "SecondOrderMomentBolt", "DistinctApproxCountBolt", "MQTTPublishTaskBolt_Sink"} ));
		topoToComponents.put("train_l", Arrays.asList( new String[] {"data-read-bolt", "LinearRegressionTrainBolt", "AnnotateDTClassBolt", "DecisionTreeTrainBolt", "MQTTPublishBolt_Sink"} ));
		topoToComponents.put("train_h", Arrays.asList( new String[] {"data-read-bolt", "LinearRegressionTrainBolt", "AnnotateDTClassBolt", "DecisionTreeTrainBolt", "MQTTPublishBolt_Sink"} ));
		
		topoToSinks = new HashMap<String, List<String>>();
		topoToSinks.put("etl_l", Arrays.asList( new String[] {"AzureInsert_Sink", "PublishBolt_Sink"} ));
		topoToSinks.put("etl_h", Arrays.asList( new String[] {"AzureInsert_Sink", "PublishBolt_Sink"} ));
		topoToSinks.put("pred_l", Arrays.asList( new String[] {"MQTTPublishBolt_Sink"} ));
		topoToSinks.put("pred_h", Arrays.asList( new String[] {"MQTTPublishBolt_Sink"} ));
		topoToSinks.put("stat_l", Arrays.asList( new String[] {"MQTTPublishTaskBolt_Sink"} ));
		topoToSinks.put("stat_h", Arrays.asList( new String[] {"MQTTPublishTaskBolt_Sink"} ));
		topoToSinks.put("train_l", Arrays.asList( new String[] {"MQTTPublishBolt_Sink"} ));
		topoToSinks.put("train_h", Arrays.asList( new String[] {"MQTTPublishBolt_Sink"} ));
		
		// These names set the column order and are also the keys looked up in each task's metric
		// map.
		opMetrics = Arrays.asList( new String[] {"capacity", "execute-latency", "execute-count", "wait-latency", "empty-time", "queue-time"} );
		topoMetrics = Arrays.asList( new String[] {"topo-throughput", "topo-latency"} );
		
		opMetricsDetails = new HashMap<String, Map<String, Map<Integer, Map<String, List<Object>>>>>();
		opMetricsSummary = new HashMap<String, Map<String, Map<String, Double>>>();
		topoMetricsDetails = new HashMap<String, Map<String, Map<Integer, Map<String, List<Object>>>>>();
		topoMetricsSummary = new HashMap<String, Map<String, Map<String, Double>>>();
		backPressure = new HashMap<String, String>();
	}
	/**
	 * Every parse step must finish before writeToFiles, because the writers read the maps those
	 * steps fill.
	 */
	public void run() {
		parseOpMetrics();
		parseTopoMetrics();
		parseBackpressure();
		writeToFiles();
	}
	
	private void parseOpMetrics() {
		for (int i = 0; i < inputRates.length; i++) {
			parseOpMetrics(inputRates[i]);
		}
	}
	
	private void parseOpMetrics(String inputRate) {
		// For example, path "/r", topology "etl_l" and rate "1000" give "/r/etl_l_1000OpMetrics".
		String fileName = this.path + "/" + topoName + "_" + inputRate + "OpMetrics";
		Map<String, Map<Integer, Map<String, List<Object>>>> opMetrics = readMetricsFromFile(fileName);
		opMetricsDetails.put(inputRate, opMetrics);
		// A file that cannot be read gives an empty map, so this rate's values are written as NaN.
		metricsToSummary(inputRate, opMetrics, opMetricsSummary);
	}
	
	private void parseTopoMetrics() {
		for (int i = 0; i < inputRates.length; i++) {
			parseTopoMetrics(inputRates[i]);
		}
	}
	
	private void parseTopoMetrics(String inputRate) {
		String fileName = this.path + "/" + topoName + "_" + inputRate + "TopoMetrics";
		Map<String, Map<Integer, Map<String, List<Object>>>> topoMetrics = readMetricsFromFile(fileName);
		topoMetricsDetails.put(inputRate, topoMetrics);
		metricsToSummary(inputRate, topoMetrics, topoMetricsSummary);
	}
	
	/**
	 * Reads a single serialized object; the generic cast is unchecked, so content of another shape
	 * fails only later when its values are used.
	 */
	private Map<String, Map<Integer, Map<String, List<Object>>>> readMetricsFromFile(String fileName) {
		try (FileInputStream fileIn = new FileInputStream(fileName);
				ObjectInputStream in = new ObjectInputStream(fileIn)) {
			return (Map<String, Map<Integer, Map<String, List<Object>>>>) in.readObject();
		} catch (IOException i) {
			i.printStackTrace();
			return new HashMap<String, Map<Integer, Map<String, List<Object>>>>();
		} catch (ClassNotFoundException c) {
			c.printStackTrace();
			return new HashMap<String, Map<Integer, Map<String, List<Object>>>>();
		}
	}
	
	private void metricsToSummary(String inputRate, Map<String, Map<Integer, Map<String, List<Object>>>> metrics, 
			Map<String, Map<String, Map<String, Double>>> summary) {
		// Replaces any earlier summary for this rate, so each rate holds only the last file read
		// for it.
		summary.put(inputRate, new HashMap<String, Map<String, Double>>());
		for (String componentId : metrics.keySet()) {
			summary.get(inputRate).put(componentId, new HashMap<String, Double>());
			// Collects one average per task for each metric, so every task weighs the same in the
			// component average.
			Map<String, List<Double>> metricAverages = new HashMap<String, List<Double>>();
			for (Integer taskId : metrics.get(componentId).keySet()) {
				for (String metricName : metrics.get(componentId).get(taskId).keySet()) {
					List<Object> datas = metrics.get(componentId).get(taskId).get(metricName);
					int len = datas.size();
					double sum = 0;
					int total = 0;
					// average the positive samples between the middle and the third quarter of the series
					for (int i = len / 2 + 1; i < len * 3 / 4; i++) {
						Object val = datas.get(i); 
						if (null != val) {
							double valNum = ((Number) val).doubleValue();
							if (valNum > 0) {
								sum += valNum;
								total++;
							}
						}
					}
					// With no positive sample in the window, total stays 0 and 0.0 / 0 gives NaN.
					double average = sum / total;
					if (!metricAverages.containsKey(metricName)) {
						metricAverages.put(metricName, new ArrayList<Double>());
					}
					metricAverages.get(metricName).add(average);
				}
			}
			
			// A NaN from any one task makes the component's average for that metric NaN.
			for (String metricName : metricAverages.keySet()) {
				List<Double> datas = metricAverages.get(metricName);
				int len = datas.size();
				double sum = 0;
				int total = 0;
				for (int i = 0; i < len; i++) {
					sum += datas.get(i);
					total++;
				}
				double average = sum / total;
				summary.get(inputRate).get(componentId).put(metricName, average);
			}
		}
	}
	
	private void parseBackpressure() {
		for (int i = 0; i < inputRates.length; i++) {
			parseBackpressure(inputRates[i]);
		}
	}
	
	private void parseBackpressure(String inputRate) {
		// Only the first line is read; an empty file makes readLine return null, which is stored
		// and later written as "null".
		String fileName = this.path + "/" + topoName + "_" + inputRate + "BackPressure";
		String line = null;
		try (FileReader fileReader = new FileReader(fileName);
				BufferedReader bufferedReader = new BufferedReader(fileReader)) {
			line = bufferedReader.readLine();
		} catch (IOException e) {
			e.printStackTrace();
			line = "-1";
		}
		backPressure.put(inputRate, line);
	}
	
	private void writeToFiles() {
		writeDetails();
		writeSummary();
	}
	
	private void writeSummary() {
		writeOpSummary();
		writeTopoSummary();
	}
	
	private void writeOpSummary() {
		// Each rate gets a block: a label row, a header row, one row per listed component, then a
		// blank line.
		String csv = "";
		for (int i = 0; i < inputRates.length; i++) {
			String inputRate = inputRates[i];
			csv += topoName + "_" + inputRate + "\n";
			csv += "componentId,";
			for (int p = 0; p < opMetrics.size(); p++) {
				csv += opMetrics.get(p);
				if (p < opMetrics.size() - 1)
					csv += ",";
				else
					csv += "\n";
			}
			// Rows follow the fixed component list, not the keys present in the file.
			for (int j = 0; j < topoToComponents.get(topoName).size(); j++) {
				String componentId = topoToComponents.get(topoName).get(j);
				String dataString = "";
				for (int m = 0; m < opMetrics.size(); m++) {
					String metricName = opMetrics.get(m);
					// A component missing from this rate's summary is written as NaN; a listed
					// component that is present must have every metric for the unboxing into double.
					Map<String, Double> componentSummary = opMetricsSummary.get(inputRate).get(componentId);
					double data = componentSummary == null ? Double.NaN : componentSummary.get(metricName);
					// Appending a double writes forms such as "0.5" or "NaN".
					dataString += data;
					if (m < opMetrics.size() - 1) {
						dataString += ",";
					}
				}
				csv += componentId + "," + dataString + "\n";
			}
			csv += "\n";
		}
		writeStringToFile(this.path + "/" + topoName + "_op_summary.csv", csv);
	}
	
	private void writeTopoSummary() {
		// Unlike the operator summary, this file has one header row and one row per input rate.
		String csv = jarName + "\n";
		csv += "Input-Rate,";
		List<String> sinks = topoToSinks.get(topoName);
		for (int i = 0; i < sinks.size(); i++) {
			String sinkName = sinks.get(i);
			for (int j = 0; j < topoMetrics.size(); j++) {
				String metricName = topoMetrics.get(j);
				// For "etl_l" the header reads
				// Input-Rate,AzureInsert_Sink_topo-throughput,AzureInsert_Sink_topo-latency,PublishBolt_Sink_topo-throughput,PublishBolt_Sink_topo-latency,backpressure.
				csv += sinkName + "_" + metricName;
				csv += ",";
			}
		}
		csv += "backpressure\n";
		for (int i = 0; i < inputRates.length; i++) {
			String inputRate = inputRates[i];
			csv += inputRate + ",";
			for (int j = 0; j < sinks.size(); j++) {
				String sinkName = sinks.get(j);
				for (int m = 0; m < topoMetrics.size(); m++) {
					String metricName = topoMetrics.get(m);
					// Topology metric files are keyed by sink name; a sink missing from them is
					// written as NaN.
					Map<String, Double> sinkSummary = topoMetricsSummary.get(inputRate).get(sinkName);
					double val = sinkSummary == null ? Double.NaN : sinkSummary.get(metricName);
					if (metricName.equals("topo-throughput")) {
						// Only throughput is divided by 30.0; a NaN value stays NaN.
						val = val / 30.0d;
					}
					csv += val;
					csv += ",";
				}
			}
			// This cell holds the raw first line of the backpressure file, "-1" when the read
			// failed, or "null" for an empty file.
			csv += backPressure.get(inputRate);
			csv += "\n";
		}
		writeStringToFile(this.path + "/" + topoName + "_topo_summary.csv", csv);
	}
	
	private void writeDetails() {
		// Operator details list every component of the topology, while topology details list only
		// its sinks.
		writeDetails(this.opMetricsDetails, this.topoToComponents.get(this.topoName), this.opMetrics, this.path + "/" + this.topoName + "_op_details.csv");
		writeDetails(this.topoMetricsDetails, this.topoToSinks.get(this.topoName), this.topoMetrics, this.path + "/" + this.topoName + "_topo_details.csv");
	}
	
	private void writeDetails(Map<String, Map<String, Map<Integer, Map<String, List<Object>>>>> details, 
			List<String> componentOrder, List<String> metricOrder, String file) {
		String csv = "";
		for (int i = 0; i < inputRates.length; i++) {
			String inputRate = inputRates[i];
			csv += topoName + "_" + inputRate + "\n";
			csv += "componentId,taskId,";
			for (int p = 0; p < metricOrder.size(); p++) {
				csv += metricOrder.get(p);
				if (p < metricOrder.size() - 1)
					csv += ",";
				else
					csv += "\n";
			}
			for (int j = 0; j < componentOrder.size(); j++) {
				String componentId = componentOrder.get(j);
				// In the details a component absent from the file is left out entirely, while the
				// summaries write NaN for it.
				if (!details.get(inputRate).containsKey(componentId))
					continue;
				// Task rows follow the iteration order of the map that was read, so they are not
				// sorted by task id.
				for (Integer taskId : details.get(inputRate).get(componentId).keySet()) {
					String dataStrings = "";
					for (int m = 0; m < metricOrder.size(); m++) {
						String metricName = metricOrder.get(m);
						// Every listed metric must be present for each task, since its list is
						// read without a null check.
						List<Object> datas = details.get(inputRate).get(componentId).get(taskId).get(metricName);
						String dataString = "";
						for (int n = 0; n < datas.size(); n++) {
							// Samples are joined with "&" so that commas separate only metric
							// columns; null samples print as "null".
							dataString += datas.get(n);
							if (n < datas.size() - 1) {
								dataString += "&";
							}
						}
						dataStrings += dataString;
						if (m < metricOrder.size() - 1) {
							dataStrings += ",";
						}
					}
					csv += componentId + "," + taskId + "," + dataStrings + "\n";
				}
			}
			csv += "\n";
		}
		writeStringToFile(file, csv);
	}
	
	private void writeStringToFile(String file, String s) {
		PrintWriter out;
		try {
			// This constructor creates the file or truncates an existing one, and println adds a
			// final line break after the text.
			out = new PrintWriter(file);
			out.println(s);
			out.close();
		} catch (FileNotFoundException e) {
			// On failure the report is skipped and the remaining files are still written.
			e.printStackTrace();
		}
	}
}
