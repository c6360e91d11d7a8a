/*
 * Draws the request as a pie whose slices are row 0 of the dataset, the one series returnChart
 * fills.
 */
package iesc;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.DatasetUtils;

public class PieChartApplet extends ChartApplet {
	protected JFreeChart createChart(String title, CategoryDataset data) {
		return ChartFactory.createPieChart(title, DatasetUtils.createPieDatasetForRow(data, 0));
	}
}
