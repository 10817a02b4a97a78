/*
 * stores pairwise distances between named items in a square array indexed by each name's position,
 * so values are written by index and read back by name.
 */
package utility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A symmetric distance matrix over names, zero on the diagonal.
 */
public class Dist implements Serializable {
	private static final long serialVersionUID = 1L;
	private List<String> names;
	private Map<String, Integer> name2index;
	private double[][] D;

	public Dist(List<String> names){
		this.names = new ArrayList<String>(names);
		name2index = new HashMap<String, Integer>();
		for(int i=0; i<names.size(); i++) name2index.put(names.get(i), i);
		D = new double[names.size()][names.size()];
	}

	public int size(){
		return names.size();
	}

	public void set(int i, int j, double d){
		// writes both halves so the matrix stays symmetric, and ignores i equal to j so the
		// diagonal keeps its initial 0.
		if(i != j) D[i][j] = D[j][i] = d;
	}

	public List<String> getNames(){
		return new ArrayList<String>(names);
	}

	public double get(String s, String t){
		// a name not given to the constructor has no index, and unboxing the null throws
		// NullPointerException.
		return D[name2index.get(s)][name2index.get(t)];
	}
}
