/*
 * Flattens a binary tree of jiDirectory nodes into a Vector by recursing in order: the left
 * subtree, then the node, then the right subtree.
 */
package lorvarix.cbf;

import java.util.Vector;

public class jiDirectoryOrderedListFactory
{
	public static Vector getInOrderList(jiDirectory root)
	{
		Vector orderedList = new Vector();
		buildInOrder(orderedList, root);
		return orderedList;
	}
	
	private static void buildInOrder(Vector list, jiDirectory root)
	{
		// A null root adds nothing, so getInOrderList(null) returns an empty Vector.
		if(root == null)
		{
			return;
		}
		else
		{
			if (root.leftNode != null)
			{
				buildInOrder(list, root.leftNode);
			}
			list.addElement(root);
			if (root.rightNode != null)
			{
				buildInOrder(list, root.rightNode);
			}
		}
	}
}
