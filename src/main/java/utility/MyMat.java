/*
 * A dense matrix of doubles whose rows and columns are addressed by name, through name-to-index
 * maps that are rebuilt whenever names are set. It reads and writes a tab-separated text form and
 * builds submatrices, column-bound matrices and covariance matrices. It also normalizes rows in
 * place and exports to an MTJ DenseMatrix.
 */
package utility;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;

import no.uib.cipr.matrix.DenseMatrix;

/**
 * A matrix of doubles with row and column names.
 */
public class MyMat implements Serializable {
	private static final long serialVersionUID = 1L;
	private double[][] M;
	private List<String> rowname;
	private List<String> colname;
	private Map<String, Integer> rowname2index;
	private Map<String, Integer> colname2index;

	public MyMat(List<String> rowname, List<String> colname, double[][] M){
		// keeps the given array itself, so later writes to it show in this matrix; its sizes must
		// match the name lists.
		this.M = M;
		setRowNames(rowname);
		setColNames(colname);
	}

	public MyMat(List<String> rowname, List<String> colname){
		this(rowname, colname, new double[rowname.size()][colname.size()]);
	}

	/**
	 * reads a tab-separated matrix: a first line of a corner cell and the column names, then a line a row
	 */
	public MyMat(String infile) throws IOException, DataFormatException {
		BufferedReader inputStream = new BufferedReader(new FileReader(infile));
		// the header's first cell is the corner and is skipped when collecting column names.
		String[] str = inputStream.readLine().split("\t");
		List<String> colname = new ArrayList<String>();
		for(int j=1; j<str.length; j++) colname.add(str[j]);
		List<String> rowname = new ArrayList<String>();
		List<double[]> rows = new ArrayList<double[]>();
		String line;
		while((line = inputStream.readLine()) != null){
			// blank lines are skipped rather than read as rows.
			if(line.isEmpty()) continue;
			str = line.split("\t");
			// each row needs its name plus one cell per column; otherwise the stream is closed and
			// a DataFormatException names the row.
			if(str.length != colname.size() + 1){
				inputStream.close();
				throw new DataFormatException("MyMat: file format is wrong! (" + str[0] + ")");
			}
			rowname.add(str[0]);
			double[] v = new double[colname.size()];
			// a cell that isn't a number throws NumberFormatException.
			for(int j=1; j<str.length; j++) v[j-1] = Double.valueOf(str[j]);
			rows.add(v);
		}
		inputStream.close();
		M = rows.toArray(new double[0][]);
		setRowNames(rowname);
		setColNames(colname);
	}

	public static MyMat readMyMatFromText(String infile) throws IOException, DataFormatException {
		return new MyMat(infile);
	}

	private void setRowNames(List<String> rowname){
		this.rowname = new ArrayList<String>(rowname);
		rowname2index = new HashMap<String, Integer>();
		// a repeated name maps to its last index.
		for(int i=0; i<rowname.size(); i++) rowname2index.put(rowname.get(i), i);
	}

	public void setColNames(List<String> colname){
		this.colname = new ArrayList<String>(colname);
		colname2index = new HashMap<String, Integer>();
		for(int j=0; j<colname.size(); j++) colname2index.put(colname.get(j), j);
	}

	public List<String> getRowNames(){
		return new ArrayList<String>(rowname);
	}

	public List<String> getColNames(){
		return new ArrayList<String>(colname);
	}

	public double get(String row, String col){
		return M[rowname2index.get(row)][colname2index.get(col)];
	}

	public void set(int i, int j, double d){
		M[i][j] = d;
	}

	public void set(String row, String col, double d){
		M[rowname2index.get(row)][colname2index.get(col)] = d;
	}

	public List<Double> asList(){
		List<Double> tmp = new ArrayList<Double>();
		// goes row by row, so a 2x3 matrix gives row 0's three values, then row 1's.
		for(double[] row : M) for(double d : row) tmp.add(d);
		return tmp;
	}

	//a new matrix with the columns of A appended
	public MyMat bindCol(MyMat A){
		List<String> cols = getColNames();
		// A's columns go after this matrix's; with 2 and 3 columns B has 5, with A's at indices 2
		// to 4.
		cols.addAll(A.colname);
		MyMat B = new MyMat(rowname, cols);
		for(int i=0; i<rowname.size(); i++){
			System.arraycopy(M[i], 0, B.M[i], 0, colname.size());
			// A's rows are found by this matrix's row names, so A needs every one of them but may
			// hold them in any order and may have extra rows.
			System.arraycopy(A.M[A.rowname2index.get(rowname.get(i))], 0, B.M[i], colname.size(), A.colname.size());
		}
		return B;
	}

	//each row to mean 0 and sd 1
	public void normalizeRows(){
		for(double[] row : M){
			List<Double> tmp = new ArrayList<Double>();
			for(double d : row) tmp.add(d);
			double mean = MyFunc.mean(tmp), sd = MyFunc.sd(tmp);
			// works in place; a row of equal values has sd 0, and each cell becomes 0/0, which is
			// NaN.
			for(int j=0; j<row.length; j++) row[j] = (row[j] - mean)/sd;
		}
	}

	//covariance between the rows of X, which has n columns
	private static double[][] covBetweenRows(double[][] X, int n){
		double[][] C = new double[X.length][X.length];
		double[] mean = new double[X.length];
		for(int i=0; i<X.length; i++){
			// adds d/n for each value, which gives the row mean over n columns.
			for(double d : X[i]) mean[i] += d/n;
		}
		for(int i=0; i<X.length; i++){
			for(int j=0; j<=i; j++){
				double s = 0;
				for(int k=0; k<n; k++) s += (X[i][k]-mean[i])*(X[j][k]-mean[j]);
				// only j up to i is computed, then mirrored, since covariance is symmetric;
				// dividing by n-1 gives the sample covariance.
				C[i][j] = C[j][i] = s/(n-1);
			}
		}
		return C;
	}

	public MyMat getCovMatForRow(){
		return new MyMat(rowname, rowname, covBetweenRows(M, colname.size()));
	}

	public MyMat getCovMatForCol(){
		double[][] T = new double[colname.size()][rowname.size()];
		// transposes so columns become rows, letting the row covariance helper be reused with n
		// set to the row count.
		for(int i=0; i<rowname.size(); i++) for(int j=0; j<colname.size(); j++) T[j][i] = M[i][j];
		return new MyMat(colname, colname, covBetweenRows(T, rowname.size()));
	}

	public MyMat getSubMatrix(List<String> rows, List<String> cols){
		MyMat S = new MyMat(rows, cols);
		for(int i=0; i<rows.size(); i++){
			// values are looked up by name, so the lists may pick rows and columns in any order.
			for(int j=0; j<cols.size(); j++) S.M[i][j] = get(rows.get(i), cols.get(j));
		}
		return S;
	}

	public MyMat getSubMatByRow(List<String> rows){
		MyMat S = new MyMat(rows, colname);
		// clones each row so the submatrix shares no arrays with this one.
		for(int i=0; i<rows.size(); i++) S.M[i] = M[rowname2index.get(rows.get(i))].clone();
		return S;
	}

	public DenseMatrix getMTJDenseMatrix(){
		DenseMatrix D = new DenseMatrix(rowname.size(), colname.size());
		for(int i=0; i<rowname.size(); i++) for(int j=0; j<colname.size(); j++) D.set(i, j, M[i][j]);
		return D;
	}

	public String toString(){
		// the header starts with a tab for an empty corner cell, the same layout the file
		// constructor reads.
		StringBuffer S = new StringBuffer("\t" + MyFunc.join("\t", colname) + "\n");
		for(int i=0; i<rowname.size(); i++){
			S.append(rowname.get(i));
			for(double d : M[i]) S.append("\t" + d);
			S.append("\n");
		}
		return S.toString();
	}
}
