package com.ibm.dv.filter.html.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.Test;

import com.renririx.font.DefaultFontFinder;
import com.renririx.ooxml.common.BlockContentPipe;
import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.flowmodel.BlockContent;
import com.renririx.ooxml.flowmodel.Table;
import com.renririx.ooxml.flowmodel.TableCell;
import com.renririx.ooxml.flowmodel.TableCellProperties;

/**
 * HTML tables parsed into the flow model: colspan and rowspan cells keep the later cells of a row
 * in their own grid columns.
 */
public class ContentGeneratorTest
{
	private static Table parseTable(String html) throws Exception
	{
		BlockContentPipe pipe = new BlockContentPipe();
		RenderingContext context = new RenderingContext();
		context.setFontFinder(new DefaultFontFinder());
		Parser parser = new Parser(new ByteArrayInputStream(html.getBytes("UTF-8")), pipe, context, 595f, 842f);
		parser.parse();
		// Status 0 is checked before the pipe is read, so a failed parse does not show up as a
		// missing table.
		assertEquals(0, parser.getStatus());
		pipe.close();
		BlockContent bc;
		while ((bc = pipe.get()) != null)
		{
			// Only block contents of type 2 are cast to Table. Other blocks are skipped, and null
			// is returned when there is no table.
			if (bc.getType() == 2)
			{
				return (Table) bc.getContent();
			}
		}
		return null;
	}

	@Test
	public void cellsAfterAColspanAreSizedInTheirOwnColumns() throws Exception
	{
		Table table = parseTable("<html><body><table>"
				+ "<tr><td colspan=\"2\">a</td><td>a long line of text that needs a wide column</td></tr>"
				+ "<tr><td>b</td><td>c</td><td>d</td></tr>"
				+ "</table></body></html>");
		assertNotNull(table);
		assertEquals(3, table.getColumns().size());
		float first = table.getColumns().get(0).getGridColWidth();
		float second = table.getColumns().get(1).getGridColWidth();
		float third = table.getColumns().get(2).getGridColWidth();
		// The colspan covers columns 0 and 1, and the long text is in column 2. If it were sized
		// in column 1, the third column would not be more than twice as wide as the first two
		// together.
		assertTrue(first + ", " + second + ", " + third, third > 2 * (first + second));
	}

	@Test
	public void rowspanAfterAColspanContinuesInItsOwnColumn() throws Exception
	{
		Table table = parseTable("<html><body><table>"
				+ "<tr><td colspan=\"2\">a</td><td rowspan=\"2\">b</td></tr>"
				+ "<tr><td>c</td><td>d</td></tr>"
				+ "</table></body></html>");
		assertNotNull(table);
		List<TableCell> second = table.getTableRows().get(1).getTableCells();
		// The second row has c, d and the continuation of the rowspan cell b.
		assertEquals(3, second.size());
		// c and d fill columns 0 and 1, so the merge continues in column 2 and not in column 1.
		assertEquals(TableCellProperties.VERTICAL_ROW_MERGEING_TYPE_NONE, second.get(1).getProps().getV_merge_val());
		assertEquals(TableCellProperties.VERTICAL_ROW_MERGEING_TYPE_CONTINUE, second.get(2).getProps().getV_merge_val());
	}
}
