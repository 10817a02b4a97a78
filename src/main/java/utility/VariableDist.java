/*
 * Stores a symmetric distance for each pair of named variables. Each pair is held once, under the
 * name that is lexicographically greater, and get and set put their arguments in that order. The
 * distance of a name to itself is always 0.
 */
package utility;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 変数間の距離を格納する．
 */
public class VariableDist implements Serializable{
	private static final long serialVersionUID = -2840718245427643884L;
	/**
	 * Row s holds entries only for names that compare less than s.
	 */
	private Map< String, Map<String, Double> > M;
	private Set<String> name;
	
	public List<String> getNames(){
		return new ArrayList<String>( name );
	}
	
	public boolean containsName(String name){
		return this.name.contains(name);
	}
	
	public double get(String s, String t){
		// An unknown name fails on the missing row. A pair that has not been set holds null, and
		// unboxing it to double throws NullPointerException.
		if( s.compareTo(t) > 0 ){
			return M.get(s).get(t);
		}else if( s.compareTo(t) < 0 ){
			return M.get(t).get(s);
		}else{
			return 0;
		}
	}
	
	public VariableDist(Dist D){
		name = new HashSet<String>( D.getNames() );
		M = new HashMap< String, Map<String, Double> >();
		for(String s : name){
			Map<String, Double> tmp = new HashMap<String, Double>();
			for(String t : name){
				if( s.compareTo(t) > 0 ) tmp.put(t, D.get(s, t));
			}
			M.put(s, tmp);
		}
	}
	
	public VariableDist(List<String> name){
		this.name = new HashSet<String>(name);
		M = new HashMap< String, Map<String, Double> >();
		for(String s : name){
			Map<String, Double> tmp = new HashMap<String, Double>();
			for(String t : name){
				// Null placeholders, filled later by set, as in getSubVariableDist.
				if( s.compareTo(t) > 0 ) tmp.put(t, null);
			}
			M.put(s, tmp);
		}
	}
	
	public VariableDist getSubVariableDist(List<String> names){
		VariableDist D = new VariableDist(names);
		for(String s : names ){
			for(String t : names ){
				if( s.compareTo(t) > 0 ) D.set(s, t, get(s, t) );
			}
		}
		return D;
	}
	
	/**
	 * A pair with equal names is ignored, since self distance is fixed at 0.
	 */
	public void set(String s, String t, double d){
		if( s.compareTo(t) > 0 ){
			M.get(s).put(t, d);
		}
		if( s.compareTo(t) < 0 ){
			M.get(t).put(s, d);
		}
	}
	
	public void remove(String s){
		for( String t : name ){
			// The entries for s sit in the rows of greater names, so they are removed there before
			// the row of s itself is dropped.
			if( s.compareTo(t) < 0 ) M.get(t).remove(s);
		}
		M.remove(s);
		name.remove(s);
	}
	
	public void add(String s){
		Map<String, Double> tmp = new HashMap<String, Double>();
		for( String t : name ){
			// The new name joins both sides of the triangle with null distances.
			if( s.compareTo(t) < 0 ) M.get(t).put(s, null);
			if( s.compareTo(t) > 0 ) tmp.put(t, null);
		}
		M.put(s, tmp);
		name.add(s);
	}
	
	public void add(String s, Map<String, Double> m){
		this.add(s);
		for( Map.Entry<String, Double> e : m.entrySet() ){
			// Keys that are not known names are skipped. A null value would fail when unboxed for
			// set.
			if( name.contains( e.getKey() ) ) this.set( s, e.getKey(), e.getValue() );
		}
	}
	
	public void print(String outfile) throws IOException {
		PrintWriter os = new PrintWriter(new FileWriter(outfile));
		// Rows come in HashSet order, so the output lines are not sorted.
		for( String s : name ){
			for( String t : name ){
				if( s.compareTo(t) > 0 ) os.println(s + "\t" + t + "\t" + this.get(s, t));
			}
		}
		os.close();
	}
	
	public void print() throws IOException {
		PrintWriter os = new PrintWriter(System.out);
		for( String s : name ){
			for( String t : name ){
				if( s.compareTo(t) > 0 ) os.println(s + "\t" + t + "\t" + this.get(s, t));
			}
		}
		os.flush();
	}
}
