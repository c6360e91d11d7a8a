/*
 * Supplies the vertical line chart that ChartApplet.returnChart writes as PNG, without axis labels
 * or legend but with tooltips.
 */
package iesc;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.CategoryDataset;

public class CatLineChartApplet extends ChartApplet {
	protected JFreeChart createChart(String title, CategoryDataset data) {
		return ChartFactory.createLineChart(title, null, null, data, PlotOrientation.VERTICAL, false, true, false);
	}
}
