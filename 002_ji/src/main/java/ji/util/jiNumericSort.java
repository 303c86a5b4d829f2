package ji.util;

public class jiNumericSort extends jiSort {

	public jiNumericSort(int max){
		// An advantage : it is already sorted, so no need for a sorting algo
		super(max);
	}

	/**
	 * Inserts in ascending numeric order, after any equal values; a non-numeric string throws
	 * NumberFormatException.
	 */
	public void push(String s){
		// No need for a sorting algo. Caveat : I'm relying on the caller being numeric!

		long refNum = Long.parseLong(s), posNum = 0;
		int i = 0;

		// Linear scan, so n pushes cost O(n²) parses.
		while (i < sortedList.size()){
			posNum = Long.parseLong(sortedList.elementAt(i).toString());
			if (refNum < posNum) break;
			i++;
		}
		sortedList.insertElementAt(s, i);
	}
}
