package tensor;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;

import utility.Dist;
import utility.MyFunc;
import utility.MyMat;

/**
 * M is indexed [order1][order2][order3]. Each nameX list, its nameX2index map and nX must agree in
 * size and order; every constructor sets nX before calling setNameX.
 */
public class Order3Tensor implements Serializable {
    private static final long serialVersionUID = 1L;
    protected double[][][] M;
    protected int n1, n2, n3;
    protected List<String> name1, name2, name3;
    protected Map<String, Integer> name12index, name22index, name32index;

    /**
     * Create a empty tensor.
     *
     * @param n1 size of first order
     * @param n2 size of second order
     * @param n3 size of third order
     */
    public Order3Tensor(int n1, int n2, int n3) {
        this.n1 = n1;
        this.n2 = n2;
        this.n3 = n3;
        List<String> name1 = new ArrayList<String>(), name2 = new ArrayList<String>(), name3 = new ArrayList<String>();
        int i, j, k;
        for (i = 1; i <= n1; i++)
            name1.add("1_" + i);
        for (j = 1; j <= n2; j++)
            name2.add("2_" + j);
        for (k = 1; k <= n3; k++)
            name3.add("3_" + k);
        setName1(name1);
        setName2(name2);
        setName3(name3);
        M = new double[n1][n2][n3];
        for (i = 0; i < n1; i++)
            for (j = 0; j < n2; j++)
                for (k = 0; k < n3; k++)
                    M[i][j][k] = 0;
    }

    /**
     * Create a empty tensor.
     *
     * @param name1 list of name to the first order
     * @param name2 list of name to the second order
     * @param name3 list of name to the third order
     */
    public Order3Tensor(List<String> name1, List<String> name2, List<String> name3) {
        this.n1 = name1.size();
        this.n2 = name2.size();
        this.n3 = name3.size();
        setName1(name1);
        setName2(name2);
        setName3(name3);
        M = new double[n1][n2][n3];
        for (int i = 0; i < n1; i++)
            for (int j = 0; j < n2; j++)
                for (int k = 0; k < n3; k++)
                    M[i][j][k] = 0;
    }

    /**
     * copy constructor
     *
     * @param T tensor to copy from
     */
    public Order3Tensor(Order3Tensor T) {
        // Sizes come from T's name lists; setNameX copies them, so later renames on either tensor
        // do not affect the other.
        this.n1 = T.name1.size();
        this.n2 = T.name2.size();
        this.n3 = T.name3.size();
        setName1(T.name1);
        setName2(T.name2);
        setName3(T.name3);
        M = new double[n1][n2][n3];
        for (int i = 0; i < n1; i++)
            for (int j = 0; j < n2; j++)
                for (int k = 0; k < n3; k++)
                    M[i][j][k] = T.M[i][j][k];
    }

    /**
     * construct from a list of @MyMat
     *
     * @param Mlist
     */
    public Order3Tensor(List<MyMat> Mlist) {
        // Only rows and columns named in every matrix are kept; TreeSet gives them sorted order.
        // An empty list throws at get(0).
        Set<String> commonRows = new TreeSet<String>(Mlist.get(0).getRowNames());
        for (int i = 1; i < Mlist.size(); i++) {
            Set<String> tmp = new HashSet<String>(Mlist.get(i).getRowNames());
            commonRows.retainAll(tmp);
        }
        Set<String> commonCols = new TreeSet<String>(Mlist.get(0).getColNames());
        for (int i = 1; i < Mlist.size(); i++) {
            Set<String> tmp = new HashSet<String>(Mlist.get(i).getColNames());
            commonCols.retainAll(tmp);
        }
        List<String> name1 = new ArrayList<String>(commonRows), name2 = new ArrayList<String>(commonCols), name3 = new ArrayList<String>();
        for (int k = 1; k <= Mlist.size(); k++)
            name3.add("3_" + k);

        this.n1 = name1.size();
        this.n2 = name2.size();
        this.n3 = name3.size();
        setName1(name1);
        setName2(name2);
        setName3(name3);

        M = new double[n1][n2][n3];
        for (int i = 0; i < n1; i++)
            for (int j = 0; j < n2; j++)
                for (int k = 0; k < n3; k++)
                    M[i][j][k] = Mlist.get(k).get(name1.get(i), name2.get(j));
    }

    /**
     * construct from a list of @input file. Each file represents a slice.
     *
     * @param infiles list of input matrixs. All matrixs will retain A m*n matrix is like A[name1][name2],
     *                thus, elements in name1 must be the row names, and elements in name 2 must be the column
     *                names.
     * @return tensor constructed from the input. name 1 and name2 are intersections of all files
     * @throws IOException         if some file cannot be found
     * @throws DataFormatException format of some input files is wrong. Any of it is wrong will make all files wrong
     */
    public static Order3Tensor readOrder3TensorFromTxet(List<String> infiles) throws IOException, DataFormatException {
        List<MyMat> Mlist = new ArrayList<MyMat>();
        List<String> name3 = new ArrayList<String>();
        // Group 1 takes everything after the last '/', because the leading .* is greedy.
        Pattern p = Pattern.compile("^.*/(.*)");
        // The reluctant group keeps only the alphanumeric run before the first dot:
        // "data/sample1.tsv.gz" gives "sample1". A base name holding any other character before
        // its dot does not match, and the full path is used instead.
        Pattern p2 = Pattern.compile("([a-zA-Z0-9]+?)[.].*");
        for (int i = 0; i < infiles.size(); i++) {
            Mlist.add(MyMat.readMyMatFromText(infiles.get(i)));
            Matcher m = p.matcher(infiles.get(i));
            if (m.matches()) {
                m = p2.matcher(m.group(1));
            } else {
                m = p2.matcher(infiles.get(i));
            }
            if (m.matches()) {
                name3.add(m.group(1));
            } else {
                name3.add(infiles.get(i));
            }
        }
        Order3Tensor T = new Order3Tensor(Mlist);
        // Replaces the "3_k" names given by the list constructor; both lists have one entry per
        // file, so n3 already fits.
        T.setName3(name3);
        return T;
    }

    /**
     * construct from a @input file. The file represents a tensor with format :
     * <code>
     * >name1\tname2\t...\tnamem
     * row1\tv1\tv2\t...
     * row2
     * ...
     * >name11...\tnamemn
     * row1
     * row2
     * ...
     * </code>
     *
     * @param infile input file. At least it must contains one slice.
     * @throws IOException         if some file cannot be found
     * @throws DataFormatException if format of some input files is wrong. Any of it is wrong will make all files
     *                             wrong
     */
    public Order3Tensor(String infile) throws IOException, DataFormatException {
        BufferedReader inputStream = new BufferedReader(new FileReader(infile));
        List<List<String>> Lines = new ArrayList<List<String>>();
        String line;
        List<String> str;
        int i = -1;
        while ((line = inputStream.readLine()) != null) {
            // if begin with '#', which means it is comment
            if (line.charAt(0) == '#') {
                continue;
            }
            // if begin with '>', which means begin a new slice
            if (line.charAt(0) == '>') {
                // Every slice starts at a '>' line; any non-comment line before the first '>'
                // makes Lines.get(-1) throw.
                Lines.add(new ArrayList<String>());
                i++;
            }
            Lines.get(i).add(line);
        }
        List<MyMat> Mlist = new ArrayList<MyMat>();
        List<String> name3 = new ArrayList<String>();
        Pattern p = Pattern.compile(">(.+)");
        for (int k = 0; k < Lines.size(); k++) {
            List<String> lines = Lines.get(k);
            int l = 0;
            line = lines.get(l);
            str = Arrays.asList(line.split("\t"));
            Matcher m = p.matcher(str.get(0));
            // A header of just ">" does not match ">(.+)", so that whole slice is dropped and gets
            // no name3 entry.
            if (!m.matches()) {
                continue;
            } else {
                name3.add(m.group(1));
            }
            // read colnames
            int ncol = str.size() - 1, nrow = lines.size() - 1;
            List<String> colname = new ArrayList<String>(), rowname = new ArrayList<String>();
            for (i = 1; i < str.size(); i++)
                colname.add(str.get(i));
            // read elements
            double[][] M = new double[nrow][ncol];
            for (l = 1; l <= nrow; l++) {
                line = lines.get(l);
                // split drops trailing empty fields, so a row ending in an empty cell is one field
                // short and fails the check below.
                str = Arrays.asList(line.split("\t"));
                if (str.size() != ncol + 1)
                    throw new DataFormatException("Order3Tensor: file format is wrong!");
                rowname.add(str.get(0));
                for (i = 1; i < str.size(); i++)
                    M[l - 1][i - 1] = Double.valueOf(str.get(i));
            }
            Mlist.add(new MyMat(rowname, colname, M));
        }
        // With no slice left, get(0) throws. Only row and column names present in every slice are
        // kept, in sorted order.
        Set<String> commonRows = new TreeSet<String>(Mlist.get(0).getRowNames());
        for (i = 1; i < Mlist.size(); i++) {
            Set<String> tmp = new HashSet<String>(Mlist.get(i).getRowNames());
            commonRows.retainAll(tmp);
        }
        Set<String> commonCols = new TreeSet<String>(Mlist.get(0).getColNames());
        for (i = 1; i < Mlist.size(); i++) {
            Set<String> tmp = new HashSet<String>(Mlist.get(i).getColNames());
            commonCols.retainAll(tmp);
        }
        List<String> name1 = new ArrayList<String>(commonRows), name2 = new ArrayList<String>(commonCols);

        this.n1 = name1.size();
        this.n2 = name2.size();
        this.n3 = name3.size();
        setName1(name1);
        setName2(name2);
        setName3(name3);
        M = new double[n1][n2][n3];
        for (i = 0; i < n1; i++)
            for (int j = 0; j < n2; j++)
                for (int k = 0; k < n3; k++)
                    M[i][j][k] = Mlist.get(k).get(name1.get(i), name2.get(j));
    }

    public String toString() {
        StringBuffer S = new StringBuffer();
        for (int i = 0; i < n3; i++)
            S.append(">" + getName3().get(i) + this.getOrder3Slice(i));
        return S.toString();
    }

    public boolean containsName1(String name1) {
        return (name12index.containsKey(name1));
    }

    public int Order1IndexOf(String name1) {
        // Throws NullPointerException when name1 is absent; test containsName1 first.
        return name12index.get(name1);
    }

    public boolean containsName2(String name2) {
        return (name22index.containsKey(name2));
    }

    public int Order2IndexOf(String name2) {
        return name22index.get(name2);
    }

    public boolean containsName3(String name3) {
        return (name32index.containsKey(name3));
    }

    public int Order3IndexOf(String name3) {
        return name32index.get(name3);
    }

    public double get(int i, int j, int k) {
        // Only the upper bounds are compared here; a negative index is rejected by the array
        // access itself.
        if (i < n1 && j < n2 && k < n3)
            return M[i][j][k];
        else
            throw new IndexOutOfBoundsException();
    }

    public double get(String i, String j, String k) {
        // An unknown name gives a null index, and unboxing it throws NullPointerException.
        return M[name12index.get(i)][name22index.get(j)][name32index.get(k)];
    }

    public void set(int i, int j, int k, double d) {
        M[i][j][k] = d;
    }

    public void set(String i, String j, String k, double d) {
        M[name12index.get(i)][name22index.get(j)][name32index.get(k)] = d;
    }

    /**
     * Loops to n1, not v.size(), so n1 must already hold the new size before this is called; a
     * shorter v throws, and extra entries in v are copied into name1 but never indexed. With
     * duplicate names the later index wins in the map.
     */
    public void setName1(List<String> v) {
        name1 = new ArrayList<String>(v);
        if (name12index == null)
            name12index = new HashMap<String, Integer>();
        else
            name12index.clear();
        for (int i = 0; i < n1; i++)
            name12index.put(name1.get(i), i);
    }

    public void setName2(List<String> v) {
        name2 = new ArrayList<String>(v);
        if (name22index == null)
            name22index = new HashMap<String, Integer>();
        else
            name22index.clear();
        for (int j = 0; j < n2; j++)
            name22index.put(name2.get(j), j);
    }

    public void setName3(List<String> v) {
        name3 = new ArrayList<String>(v);
        if (name32index == null)
            name32index = new HashMap<String, Integer>();
        else
            name32index.clear();
        for (int k = 0; k < n3; k++)
            name32index.put(name3.get(k), k);
    }

    public List<String> getName1() {
        // Returns the stored list itself; editing it changes neither name12index nor n1.
        return name1;
    }

    public List<String> getName2() {
        return name2;
    }

    public List<String> getName3() {
        return name3;
    }

    public int getDimOfOrder1() {
        return n1;
    }

    public int getDimOfOrder2() {
        return n2;
    }

    public int getDimOfOrder3() {
        return n3;
    }

    /**
     * get the ith Order1 slice of the tensor. That is, get name2*name3 matrix at name1=.i
     *
     * @param i index of order1
     * @return name2*name3 matrix at name1=.i
     */
    public MyMat getOrder1Slice(int i) {
        MyMat S = new MyMat(name2, name3);
        int j, k;
        for (j = 0; j < n2; j++)
            for (k = 0; k < n3; k++)
                S.set(j, k, M[i][j][k]);
        return S;
    }

    /**
     * get the jth Order2 slice of the tensor. That is, get name3*name1 matrix at name2=.j
     *
     * @param j index of order2
     * @return name3*name1 matrix at name2=.j
     */
    public MyMat getOrder2Slice(int j) {
        // Rows are order3 and columns order1, so the three slice kinds follow the cycle 1-2, 2-3,
        // 3-1.
        MyMat S = new MyMat(name3, name1);
        int i, k;
        for (k = 0; k < n3; k++)
            for (i = 0; i < n1; i++)
                S.set(k, i, M[i][j][k]);
        return S;
    }

    /**
     * get the kth Order3 slice of the tensor. That is, get name1*name2 matrix at name3=.k
     *
     * @param k index of order3
     * @return name1*name2 matrix at name3=.k
     */
    public MyMat getOrder3Slice(int k) {
        MyMat S = new MyMat(name1, name2);
        int i, j;
        for (i = 0; i < n1; i++)
            for (j = 0; j < n2; j++)
                S.set(i, j, M[i][j][k]);
        return S;
    }

    /**
     * get the Order1 slice of the tensor. That is, get name2*name3 matrix at name1=s
     *
     * @param s name of order1
     * @return name2*name3 matrix at name1=s
     */
    public MyMat getOrder1Slice(String s) {
        return (getOrder1Slice(Order1IndexOf(s)));
    }

    /**
     * get the Order2 slice of the tensor. That is, get name3*name1 matrix at name2=s
     *
     * @param s name of order2
     * @return name3*name1 matrix at name2=s
     */
    public MyMat getOrder2Slice(String s) {
        return (getOrder2Slice(Order2IndexOf(s)));
    }

    /**
     * get the Order3 slice of the tensor. That is, get name1*name2 matrix at name3=s
     *
     * @param s name of order3
     * @return name1*name2 matrix at name3=s
     */
    public MyMat getOrder3Slice(String s) {
        return (getOrder3Slice(Order3IndexOf(s)));
    }

    /**
     * make tensor contain the terms in name1. name 1 could be a list of Integer or String.
     * if Integer.intValue() >= size of order1 or String is not in name1, it will be ignored.
     * duplicate terms will be ignored.
     *
     * @param name1 order names to contain
     */
    public void reorderOrder1(List name1) {
        List<Integer> v = new ArrayList<Integer>();
        Set<Object> seen = new HashSet<Object>();
        int i;
        for (i = 0; i < name1.size(); i++) {
            if (name1.get(i) instanceof Integer) {
                // Duplicates are tracked per object, so an Integer index and a String name for the
                // same row are both kept.
                if ((Integer) name1.get(i) < n1 && !seen.contains(name1.get(i)))
                    v.add((Integer) name1.get(i));
                seen.add(name1.get(i));
            } else if (name1.get(i) instanceof String) {
                if (name12index.containsKey(name1.get(i)) && !seen.contains(name1.get(i)))
                    v.add(name12index.get(name1.get(i)));
                seen.add(name1.get(i));
            } else {
                throw new IllegalArgumentException("Need Integer or String");
            }
        }
        List<String> new_name1 = new ArrayList<String>();
        // n1 is updated before new_M is sized and before setName1, which both depend on it; the
        // old M is still read below and only replaced at the end.
        n1 = v.size();
        double[][][] new_M = new double[n1][n2][n3];
        for (i = 0; i < n1; i++) {
            new_name1.add(this.name1.get(v.get(i)));
            int j, k;
            for (j = 0; j < n2; j++)
                for (k = 0; k < n3; k++)
                    new_M[i][j][k] = M[v.get(i)][j][k];
        }
        setName1(new_name1);
        M = new_M;
    }

    /**
     * make tensor contain the terms in name2. name 2 could be a list of Integer or String.
     * if Integer.intValue() >= size of order2 or String is not in name2, it will be ignored.
     * duplicate terms will be ignored.
     *
     * @param name2 order names to contain
     */
    public void reorderOrder2(List name2) {
        List<Integer> v = new ArrayList<Integer>();
        Set<Object> seen = new HashSet<Object>();
        int i;
        for (i = 0; i < name2.size(); i++) {
            if (name2.get(i) instanceof Integer) {
                if ((Integer) name2.get(i) < n2 && !seen.contains(name2.get(i)))
                    v.add((Integer) name2.get(i));
                seen.add(name2.get(i));
            } else if (name2.get(i) instanceof String) {
                if (name22index.containsKey(name2.get(i)) && !seen.contains(name2.get(i)))
                    v.add(name22index.get(name2.get(i)));
                seen.add(name2.get(i));
            } else {
                throw new IllegalArgumentException("Need Integer or String");
            }
        }
        List<String> new_name2 = new ArrayList<String>();
        n2 = v.size();
        double[][][] new_M = new double[n1][n2][n3];
        for (int j = 0; j < n2; j++) {
            new_name2.add(this.name2.get(v.get(j)));
            int k;
            for (i = 0; i < n1; i++)
                for (k = 0; k < n3; k++)
                    new_M[i][j][k] = M[i][v.get(j)][k];
        }
        setName2(new_name2);
        M = new_M;
    }

    /**
     * make tensor contain the terms in name3. name 3 could be a list of Integer or String.
     * if Integer.intValue() >= size of order3 or String is not in name3, it will be ignored.
     * duplicate terms will be ignored.
     *
     * @param name3 order names to contain
     */
    public void reorderOrder3(List name3) {
        List<Integer> v = new ArrayList<Integer>();
        Set<Object> seen = new HashSet<Object>();
        int i;
        for (i = 0; i < name3.size(); i++) {
            if (name3.get(i) instanceof Integer) {
                if ((Integer) name3.get(i) < n3 && !seen.contains(name3.get(i)))
                    v.add((Integer) name3.get(i));
                seen.add(name3.get(i));
            } else if (name3.get(i) instanceof String) {
                if (name32index.containsKey(name3.get(i)) && !seen.contains(name3.get(i)))
                    v.add(name32index.get(name3.get(i)));
                seen.add(name3.get(i));
            } else {
                throw new IllegalArgumentException("Need Integer or String");
            }
        }
        List<String> new_name3 = new ArrayList<String>();
        n3 = v.size();
        double[][][] new_M = new double[n1][n2][n3];
        for (int k = 0; k < n3; k++) {
            new_name3.add(this.name3.get(v.get(k)));
            int j;
            for (i = 0; i < n1; i++)
                for (j = 0; j < n2; j++)
                    new_M[i][j][k] = M[i][j][v.get(k)];
        }
        setName3(new_name3);
        M = new_M;
    }

    /**
     * get distance matrix between order1 slices. The distance is Euclidean distance.
     *
     * @param T a Order3Tensor object
     * @return the distance matrix
     */
    public static Dist getDistBetweenOrder1Slices(Order3Tensor T) {
        Dist dist = new Dist(T.getName1());
        // Only pairs with j < i are set, each from two freshly built slices.
        for (int i = 0; i < dist.size(); i++)
            for (int j = 0; j < i; j++)
                dist.set(i, j, MyFunc.euclideanDist(T.getOrder1Slice(i).asList(), T.getOrder1Slice(j).asList()));
        return dist;
    }

    /**
     * get distance matrix between order2 slices. The distance is Euclidean distance.
     *
     * @param T a Order3Tensor object
     * @return the distance matrix
     */
    public static Dist getDistBetweenOrder2Slices(Order3Tensor T) {
        Dist dist = new Dist(T.getName2());
        for (int i = 0; i < dist.size(); i++)
            for (int j = 0; j < i; j++)
                dist.set(i, j, MyFunc.euclideanDist(T.getOrder2Slice(i).asList(), T.getOrder2Slice(j).asList()));
        return dist;
    }

    /**
     * get distance matrix between order3 slices. The distance is Euclidean distance.
     *
     * @param T a Order3Tensor object
     * @return the distance matrix
     */
    public static Dist getDistBetweenOrder3Slices(Order3Tensor T) {
        Dist dist = new Dist(T.getName3());
        for (int i = 0; i < dist.size(); i++)
            for (int j = 0; j < i; j++)
                dist.set(i, j, MyFunc.euclideanDist(T.getOrder3Slice(i).asList(), T.getOrder3Slice(j).asList()));
        return dist;
    }

    public static Dist getDistBetweenSlices(Order3Tensor T, int sliceOrder) {
        if (sliceOrder == 1)
            return getDistBetweenOrder1Slices(T);
        else if (sliceOrder == 2)
            return getDistBetweenOrder2Slices(T);
        else if (sliceOrder == 3)
            return getDistBetweenOrder3Slices(T);
        // Any sliceOrder other than 1, 2 or 3 gives null.
        return null;
    }

    /**
     * Binds the order3 slices side by side, each column name suffixed with its slice index: order2
     * names a, b with n3 = 2 give a0, b0, a1, b1. Needs n3 of at least 1.
     */
    public static MyMat collapseOrder2and3(Order3Tensor T) {
        MyMat tmp = T.getOrder3Slice(0);
        List<String> newColnames = new ArrayList<String>();
        for (String s : tmp.getColNames())
            newColnames.add(s + "0");
        tmp.setColNames(newColnames);
        for (int i = 1; i < T.n3; i++) {
            MyMat tmp2 = T.getOrder3Slice(i);
            List<String> newColnames2 = new ArrayList<String>();
            for (String s : tmp2.getColNames())
                newColnames2.add(s + i);
            tmp2.setColNames(newColnames2);
            tmp = tmp.bindCol(tmp2);
        }
        return tmp;
    }

    /**
     * Binds the order1 slices side by side, so rows are order2 and columns are order3 names
     * suffixed with the order1 index. Needs n1 of at least 1.
     */
    public static MyMat collapseOrder3and1(Order3Tensor T) {
        MyMat tmp = T.getOrder1Slice(0);
        List<String> newColnames = new ArrayList<String>();
        for (String s : tmp.getColNames())
            newColnames.add(s + "0");
        tmp.setColNames(newColnames);
        for (int i = 1; i < T.n1; i++) {
            MyMat tmp2 = T.getOrder1Slice(i);
            List<String> newColnames2 = new ArrayList<String>();
            for (String s : tmp2.getColNames())
                newColnames2.add(s + i);
            tmp2.setColNames(newColnames2);
            tmp = tmp.bindCol(tmp2);
        }
        return tmp;
    }

    /**
     * Binds the order2 slices side by side, so rows are order3 and columns are order1 names
     * suffixed with the order2 index. Needs n2 of at least 1.
     */
    public static MyMat collapseOrder1and2(Order3Tensor T) {
        MyMat tmp = T.getOrder2Slice(0);
        List<String> newColnames = new ArrayList<String>();
        for (String s : tmp.getColNames())
            newColnames.add(s + "0");
        tmp.setColNames(newColnames);
        for (int i = 1; i < T.n2; i++) {
            MyMat tmp2 = T.getOrder2Slice(i);
            List<String> newColnames2 = new ArrayList<String>();
            for (String s : tmp2.getColNames())
                newColnames2.add(s + i);
            tmp2.setColNames(newColnames2);
            tmp = tmp.bindCol(tmp2);
        }
        return tmp;
    }

    public void filterOrder1ByVariance(double d) {
        SortedMap<Double, List<Integer>> sm = new TreeMap<Double, List<Integer>>();
        int i;
        for (i = 0; i < n1; i++) {
            double s = MyFunc.sd(getOrder1Slice(i).asList());
            if (sm.containsKey(s))
                sm.get(s).add(i);
            else {
                List<Integer> tmp = new ArrayList<Integer>();
                tmp.add(i);
                sm.put(s, tmp);
            }
        }
        List<Double> tmp = new ArrayList<Double>(sm.keySet());
        Collections.reverse(tmp);
        List<Integer> tmp2 = new ArrayList<Integer>();
        // A d below 1 is a fraction of n1, rounded: n1 = 10, d = 0.25 gives round(2.5) = 3 slices.
        // A d of 1 or more is used as the count directly.
        if (d < 1)
            d = Math.round(n1 * d);
        for (i = 0; i < tmp.size(); i++) {
            List<Integer> tmp3 = sm.get(tmp.get(i));
            // Slices with equal sd are added or dropped as one group, and the loop stops at the
            // first group that would overflow, so fewer than d slices may remain. The kept order
            // is descending sd.
            if (tmp3.size() + tmp2.size() > d)
                break;
            tmp2.addAll(sm.get(tmp.get(i)));
        }
        this.reorderOrder1(tmp2);
    }

    public void filterOrder2ByVariance(double d) {
        SortedMap<Double, List<Integer>> sm = new TreeMap<Double, List<Integer>>();
        int i;
        for (i = 0; i < n2; i++) {
            double s = MyFunc.sd(getOrder2Slice(i).asList());
            if (sm.containsKey(s))
                sm.get(s).add(i);
            else {
                List<Integer> tmp = new ArrayList<Integer>();
                tmp.add(i);
                sm.put(s, tmp);
            }
        }
        List<Double> tmp = new ArrayList<Double>(sm.keySet());
        Collections.reverse(tmp);
        List<Integer> tmp2 = new ArrayList<Integer>();
        if (d < 1)
            d = Math.round(n2 * d);
        for (i = 0; i < tmp.size(); i++) {
            List<Integer> tmp3 = sm.get(tmp.get(i));
            if (tmp3.size() + tmp2.size() > d)
                break;
            tmp2.addAll(sm.get(tmp.get(i)));
        }
        this.reorderOrder2(tmp2);
    }

    public void filterOrder3ByVariance(double d) {
        SortedMap<Double, List<Integer>> sm = new TreeMap<Double, List<Integer>>();
        int i;
        for (i = 0; i < n3; i++) {
            double s = MyFunc.sd(getOrder3Slice(i).asList());
            if (sm.containsKey(s))
                sm.get(s).add(i);
            else {
                List<Integer> tmp = new ArrayList<Integer>();
                tmp.add(i);
                sm.put(s, tmp);
            }
        }
        List<Double> tmp = new ArrayList<Double>(sm.keySet());
        Collections.reverse(tmp);
        List<Integer> tmp2 = new ArrayList<Integer>();
        if (d < 1)
            d = Math.round(n3 * d);
        for (i = 0; i < tmp.size(); i++) {
            List<Integer> tmp3 = sm.get(tmp.get(i));
            if (tmp3.size() + tmp2.size() > d)
                break;
            tmp2.addAll(sm.get(tmp.get(i)));
        }
        this.reorderOrder3(tmp2);
    }

    /**
     * Concatenates the order3 slices in index order.
     */
    public ArrayList<Double> asList() {
        ArrayList<Double> tmp = new ArrayList<Double>();
        for (int i = 0; i < n3; i++) {
            tmp.addAll(getOrder3Slice(i).asList());
        }
        return tmp;
    }

    public void printDimension() {
        System.out.println("order1:\t" + n1);
        System.out.println("order2:\t" + n2);
        System.out.println("order3:\t" + n3);
    }

    public void printStatistics() {
        List<Double> l = asList();
        System.out.println("mean:\t" + MyFunc.mean(l));
        System.out.println("sd:\t" + MyFunc.sd(l));
        System.out.println("max:\t" + MyFunc.max(l));
        System.out.println("min:\t" + MyFunc.min(l));
    }

    public void print() {
        System.out.print(this);
    }

    public Order3TensorViewer getViewer() {
        return new Order3TensorViewer(this);
    }

    /**
     * The parameter shadows the name1 field; the output spans the tensor's full name2 and name3.
     * Each name is counted once per occurrence, an unknown one throws, and an empty list gives
     * NaN.
     */
    public MyMat getOrder1MeanSlice(List<String> name1) {
        MyMat M = new MyMat(name2, name3);
        for (String s2 : name2)
            for (String s3 : name3) {
                double tmp = 0;
                for (String s1 : name1)
                    tmp = tmp + get(s1, s2, s3);
                M.set(s2, s3, tmp / name1.size());
            }
        return M;
    }

    /**
     * The parameter shadows the name2 field; rows are all name3 and columns all name1. An empty
     * list gives NaN.
     */
    public MyMat getOrder2MeanSlice(List<String> name2) {
        MyMat M = new MyMat(name3, name1);
        for (String s3 : name3)
            for (String s1 : name1) {
                double tmp = 0;
                for (String s2 : name2)
                    tmp = tmp + get(s1, s2, s3);
                M.set(s3, s1, tmp / name2.size());
            }
        return M;
    }

    /**
     * The parameter shadows the name3 field; rows are all name1 and columns all name2. An empty
     * list gives NaN.
     */
    public MyMat getOrder3MeanSlice(List<String> name3) {
        MyMat M = new MyMat(name1, name2);
        for (String s1 : name1)
            for (String s2 : name2) {
                double tmp = 0;
                for (String s3 : name3)
                    tmp = tmp + get(s1, s2, s3);
                M.set(s1, s2, tmp / name3.size());
            }
        return M;
    }

    public double max() {
        // An empty tensor returns -Double.MAX_VALUE. A NaN never passes the comparison, so NaN
        // entries are skipped.
        double tmp = -Double.MAX_VALUE;
        for (int i = 0; i < n1; i++)
            for (int j = 0; j < n2; j++)
                for (int k = 0; k < n3; k++) {
                    if (tmp < get(i, j, k))
                        tmp = get(i, j, k);
                }
        return tmp;
    }

    public double min() {
        // An empty tensor returns Double.MAX_VALUE. A NaN never passes the comparison, so NaN
        // entries are skipped.
        double tmp = Double.MAX_VALUE;
        for (int i = 0; i < n1; i++)
            for (int j = 0; j < n2; j++)
                for (int k = 0; k < n3; k++) {
                    if (tmp > get(i, j, k))
                        tmp = get(i, j, k);
                }
        return tmp;
    }
}
