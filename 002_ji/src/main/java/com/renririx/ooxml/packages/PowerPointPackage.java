package com.renririx.ooxml.packages;

import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.dml.TableStyleManager;
import com.renririx.ooxml.pml.PmlContext;
import com.renririx.ooxml.pml.Presentation;
import com.renririx.ooxml.pml.SlideLayoutManager;
import com.renririx.ooxml.pml.SlideMasterManager;
import com.renririx.ooxml.pml.ThemeManager;
import com.renririx.util.Profiler;
import com.renririx.xml.XmlElement;

import java.io.InputStream;

public class PowerPointPackage extends OfficePackage {
	
	private Presentation presentation = null;
	
	/**
	 * Initialize package
	 * @param in stream of the zip package
	 * @param ctx rendering context
	 * @return true if the package could be opened
	 */
	public boolean open(InputStream in, RenderingContext ctx) {
		
		// If the base open fails, nothing is parsed and presentation stays null.
		boolean res = super.open(in);
		if (!res) return res;
		
		// the parse result does not affect the outcome
		parse(ctx);

		return true;
	}
	
	/**
	 * parse the packages parts
	 */
	private boolean parse(RenderingContext ctx) {

		Profiler prof = new Profiler();
		prof.start();
		
		ThemeManager thm = new ThemeManager(pr,"ppt/theme/theme1.xml");
		TableStyleManager tsm = new TableStyleManager(pr,"ppt/tableStyles.xml");
		SlideMasterManager smm = new SlideMasterManager();
		SlideLayoutManager slm = new SlideLayoutManager();
		PmlContext pcontext = new PmlContext(pr,thm,smm,slm,tsm,ctx);
		// Table styles are parsed only after the context exists, because parse takes the context
		// that holds the theme and the managers.
		tsm.parse(pcontext);
		
		InputStream in = pcontext.getPackageReader().getInputStream("ppt/presentation.xml");
		// Without ppt/presentation.xml the parse stops before the profiler ends, so no stats are
		// logged for that case.
		if (in == null) {
			return false;
		}
		
		// parse the presentation
		XmlElement pre = XmlElement.getRootElement(in);
		presentation = new Presentation(pre,pcontext);
		
		prof.end();
		prof.logStats("PowerPointPackage parse");
		
		
		return true;
	}

	/**
	 * @return the presentation
	 */
	public Presentation getPresentation() {
		return presentation;
	}
	
}
