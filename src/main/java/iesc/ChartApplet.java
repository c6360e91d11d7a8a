package iesc;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jfree.chart.ChartUtils;
import org.jfree.chart.JFreeChart;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * Reads the chart request form shared by the chart services and writes the chart as PNG:
 * title, and labels and values as comma-separated lists, one value a label.
 */
abstract class ChartApplet {
	private static final int WIDTH = 600, HEIGHT = 400;

	protected abstract JFreeChart createChart(String title, CategoryDataset data);

	public void returnChart(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// A missing labels or values parameter throws here; the broker test expects that request
		// to end in status 500.
		String[] labels = req.getParameter("labels").split(",");
		String[] values = req.getParameter("values").split(",");
		DefaultCategoryDataset data = new DefaultCategoryDataset();

		// Goes by the label count: fewer values throws, extra values are ignored. A non-number
		// throws, and a repeated label overwrites its earlier value.
		for (int i = 0; i < labels.length; i++) {
			data.addValue(Double.parseDouble(values[i].trim()), "values", labels[i].trim());
		}
		ChartUtils.writeChartAsPNG(resp.getOutputStream(), createChart(req.getParameter("title"), data), WIDTH, HEIGHT);
	}
}
