/*
 * Arranges a container's children in one column, top to bottom in child order, each at its minimum
 * height with vgap pixels between rows. Children registered through addLayoutComponent under the
 * CENTER, RIGHT or JUSTIFY names are placed by membership in lazily created sets. Any other name
 * leaves a child at the default x and its minimum width. preferredLayoutSize, which
 * minimumLayoutSize also returns, measures with preferred sizes instead and adds the bottomBorder
 * set through setBottomBorder.
 */
package ji.awt;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.HashSet;

public class jiVerticalLayout implements LayoutManager {
	public static final String LEFT="LEFT";
	public static final String RIGHT="RIGHT";
	public static final String CENTER="CENTER";
	public static final String JUSTIFY="JUSTIFY";
	int vgap;
	/**
	 * These sets stay null until a child is registered under the matching name, and the is*
	 * helpers treat null as not a member.
	 */
	private HashSet centreComponents;
	private HashSet rightComponents;
	private HashSet justifyComponents;
	/**
	 * Extra height counted only by preferredLayoutSize; layoutContainer never reads it.
	 */
	private int bottomBorder;
	public jiVerticalLayout(){
		this(0);
	}
	public jiVerticalLayout(int vgap){
		this.vgap=vgap;
	}
	public void addLayoutComponent(String name, Component comp) {
		if (CENTER.equals(name)){
			if (centreComponents==null) centreComponents=new HashSet();
			centreComponents.add(comp);
		} else if (RIGHT.equals(name)){
			if (rightComponents==null) rightComponents=new HashSet();
			rightComponents.add(comp);
		} else if (JUSTIFY.equals(name)){
			if (justifyComponents==null) justifyComponents=new HashSet();
			justifyComponents.add(comp);
		}
	}
	public void layoutContainer(Container parent) {
		synchronized(parent.getTreeLock()){
			Insets insets = parent.getInsets();
			Component c = null;
			int cCount = parent.getComponentCount();
			if (cCount==0) return;
			Dimension i=parent.getSize();
			int ipw=i.width;
			Dimension cSize=null;
			int cx = insets.right;
			int cy = insets.top;
			int width=0;
			for (int n =0; n<cCount; n++){
				c=parent.getComponent(n);
				cSize=c.getMinimumSize();
				// each component starts from the default x, not the previous one's
				cx=insets.right;
				width=cSize.width;
				// Centering uses the full parent width, so a 50-wide child in a 200-wide parent
				// gets x=(200-50)/2=75.
				if (isCentered(c)) cx=(ipw-cSize.width)/2;
				else if (isRight(c)) cx=ipw-cSize.width;
				else if (isJustify(c)) width=ipw;
				c.setBounds(cx,cy,width,cSize.height);
				// The next row starts below this child's minimum height plus the gap.
				cy+=cSize.height+vgap;
			}
		}
	}
	public Dimension minimumLayoutSize(Container parent) {
		return preferredLayoutSize(parent);
	}
	public Dimension preferredLayoutSize(Container parent) {
		Dimension dim;
		synchronized(parent.getTreeLock()){
			Insets insets = parent.getInsets();
			int height=0;
			int width=0;
			int cCount=parent.getComponentCount();
			for (int i =0; i<cCount;i++){
				Component c=parent.getComponent(i);
				Dimension cDim=c.getPreferredSize();
				height+=cDim.height;
				if (cDim.width >width ) width=cDim.width;
			}
			// Height is the sum of preferred heights plus one gap between each pair of rows. For
			// example, three 20-high children with vgap 5 give 60+2*5=70 before insets and
			// bottomBorder are added. Width is that of the widest child.
			dim = new Dimension(insets.left + insets.right + width, insets.top + insets.bottom + height+bottomBorder+(cCount-1)*vgap);
		}
		return dim;
	}
	public void setBottomBorder(int s){
		bottomBorder=s;
	}
	public void removeLayoutComponent(Component comp) {
		if (centreComponents!=null) centreComponents.remove(comp);
		if (rightComponents!=null) rightComponents.remove(comp);
	}
	private boolean isCentered(Component c){
		if (centreComponents==null) return false;
		return centreComponents.contains(c);
	}
	private boolean isRight(Component c){
		if (rightComponents==null) return false;
		return rightComponents.contains(c);
	}
	private boolean isJustify(Component c){
		if (justifyComponents==null) return false;
		return justifyComponents.contains(c);
	}
}
