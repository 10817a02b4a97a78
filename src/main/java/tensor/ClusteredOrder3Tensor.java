/*
 * Extends the order-3 tensor with one optional hierarchical clustering per order (axis). Each
 * order has its own distance type, linkage type and on/off flag. performClustering builds and runs
 * the clustering for every enabled order and reorders that order by the clustering's sorted
 * terminal nodes. The setters reorder by a clustering supplied from outside, and copyClustering
 * reuses one order's clustering for another. The tensor with its clusterings can be saved and
 * restored through Java object serialization, or built from text files with one matrix slice per
 * file.
 */
package tensor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;

import utility.Dist;
import utility.HierarchicalClustering;
import utility.HierarchicalClustering.ClusterDistFuncType;
import utility.HierarchicalClustering.DistFuncType;
import utility.MyMat;

public class ClusteredOrder3Tensor extends Order3Tensor{
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Null until performClustering or a setter assigns it; the isOrderNClustered methods test for
	 * this.
	 */
	protected HierarchicalClustering order1Clustering = null;
	protected HierarchicalClustering order2Clustering = null;
	protected HierarchicalClustering order3Clustering = null;
	
	/**
	 * Passed to HierarchicalClustering only on the non-Ward path; Ward clustering does not use it.
	 */
	protected DistFuncType order1DistType = DistFuncType.DISSIMILARITY;
	protected DistFuncType order2DistType = DistFuncType.DISSIMILARITY;
	protected DistFuncType order3DistType = DistFuncType.DISSIMILARITY;
	
	/**
	 * Choosing WARD switches that order to the Ward factory, which works on collapsed data instead
	 * of a distance object.
	 */
	protected ClusterDistFuncType order1ClusteringType = ClusterDistFuncType.AVERAGE;
	protected ClusterDistFuncType order2ClusteringType = ClusterDistFuncType.AVERAGE;
	protected ClusterDistFuncType order3ClusteringType = ClusterDistFuncType.AVERAGE;
	
	/**
	 * Cleared by the supress methods; performClustering then skips that order and leaves any
	 * clustering already stored in place.
	 */
	protected boolean doOrder1Clustering = true;
	protected boolean doOrder2Clustering = true;
	protected boolean doOrder3Clustering = true;
	
	
	//--------------- コンストラクタ系 ----------------//
	
	public ClusteredOrder3Tensor(int n1, int n2, int n3){
		super(n1, n2, n3);
	}
	
	public ClusteredOrder3Tensor(List<String> S1, List<String> S2, List<String> S3){
		super(S1,S2,S3);
	}
	
	public ClusteredOrder3Tensor(Order3Tensor T){
		super(T);
	}
	
	public ClusteredOrder3Tensor(List<MyMat> Mlist){
		super(Mlist);
	}
	
	public ClusteredOrder3Tensor(String infile) throws IOException, DataFormatException{
		super(infile);
	}
	
	public ClusteredOrder3Tensor(ClusteredOrder3Tensor T){
		super(T);
		// The null checks let a tensor that has not been clustered copy as unclustered; each
		// non-null clustering is passed to the HierarchicalClustering constructor.
		order1Clustering = (T.order1Clustering != null)? new HierarchicalClustering(T.order1Clustering) : null;
		order2Clustering = (T.order2Clustering != null)? new HierarchicalClustering(T.order2Clustering) : null;
		order3Clustering = (T.order3Clustering != null)? new HierarchicalClustering(T.order3Clustering) : null;
		order1DistType = T.order1DistType;
		order2DistType = T.order2DistType;
		order3DistType = T.order3DistType;
		order1ClusteringType = T.order1ClusteringType;
		order2ClusteringType = T.order2ClusteringType;
		order3ClusteringType = T.order3ClusteringType;
		doOrder1Clustering = T.doOrder1Clustering;
		doOrder2Clustering = T.doOrder2Clustering;
		doOrder3Clustering = T.doOrder3Clustering;
	}
	
	
	/**
	 * テキストファイルからオブジェクトを生成
	 * 各ファイルが1つの行列（order3の1スライス）となり，ファイル名の拡張子より前の部分がorder3の名前になる．
	 * @param infiles 入力ファイルリスト
	 * @return ClusteredOrder3Tensor
	 * @throws IOException ファイル入出力に失敗した
	 * @throws DataFormatException テキストファイルのフォーマットが不適切
	 */
	public static ClusteredOrder3Tensor readClusteredOrder3TensorFromTxet( List<String> infiles ) throws IOException, DataFormatException{
		List<MyMat> Mlist = new ArrayList<MyMat>();
		List<String> name3 = new ArrayList<String>();
		// Greedy match on everything up to the last slash, so "data/run/abc.txt" yields group 1
		// "abc.txt".
		Pattern p = Pattern.compile("^.*/(.*)");
		// matches() needs the whole string, and the reluctant group stops at the first dot:
		// "abc.txt" gives "abc" and "a.b.txt" gives "a". "abc_1.txt" fails because the underscore
		// is not alphanumeric.
		Pattern p2 = Pattern.compile("([a-zA-Z0-9]+?)[.].*");
		for(int i=0; i<infiles.size(); i++){
			Mlist.add(MyMat.readMyMatFromText(infiles.get(i)));
			Matcher m = p.matcher(infiles.get(i));
			if(m.matches()){
				m = p2.matcher(m.group(1));
			}else{
				m = p2.matcher(infiles.get(i));
			}
			// When the pattern fails, the whole input string, directory included, becomes the
			// slice name.
			if(m.matches()){
				name3.add(m.group(1));
			}else{
				name3.add(infiles.get(i));
			}
		}
		// Slices follow the order of the input list, so name3 at index i names matrix i.
		ClusteredOrder3Tensor T = new ClusteredOrder3Tensor(Mlist);
		T.setName3(name3);
		return T;
	}
	
	
	//--------------- Accessor系 ----------------//
	
	public void setOrder1Clustering(HierarchicalClustering H){
		// Reorders order 1 by H's terminal node order before storing H, so H must cover exactly
		// the order-1 indices.
		reorderOrder1(H.getSortedTerminalNodes());
		order1Clustering = H;
	}
	
	public void setOrder2Clustering(HierarchicalClustering H){
		reorderOrder2(H.getSortedTerminalNodes());
		order2Clustering = H;
	}
	
	public void setOrder3Clustering(HierarchicalClustering H){
		reorderOrder3(H.getSortedTerminalNodes());
		order3Clustering = H;
	}
	
	
	public void supressOrder1Clustering(){ doOrder1Clustering = false; }
	
	public HierarchicalClustering getOrder1Clustering(){ return order1Clustering; }
	
	public boolean isOrder1Clustered(){ return order1Clustering != null; }
	
	public void setOrder1DistFunc(DistFuncType distFuncType){ order1DistType = distFuncType; }
	
	public void setOrder1ClusterDistFunc(ClusterDistFuncType clusterDistFuncType){ order1ClusteringType = clusterDistFuncType; }
	
	
	public void supressOrder2Clustering(){ doOrder2Clustering = false; }
	
	public HierarchicalClustering getOrder2Clustering(){ return order2Clustering; }
	
	public boolean isOrder2Clustered(){ return order2Clustering != null; }
	
	public void setOrder2DistFunc(DistFuncType distFuncType){ order2DistType = distFuncType; }
	
	public void setOrder2ClusterDistFunc(ClusterDistFuncType clusterDistFuncType){ order2ClusteringType = clusterDistFuncType; }
	
	
	
	public void supressOrder3Clustering(){ doOrder3Clustering = false; }
	
	public HierarchicalClustering getOrder3Clustering(){ return order3Clustering; }
	
	public boolean isOrder3Clustered(){ return order3Clustering != null; }
	
	public void setOrder3DistFunc(DistFuncType distFuncType){ order3DistType = distFuncType; }
	
	public void setOrder3ClusterDistFunc(ClusterDistFuncType clusterDistFuncType){ order3ClusteringType = clusterDistFuncType; }
	
	
	public void setClusterDistFunc(ClusterDistFuncType clusterDistFuncType){
		order1ClusteringType = clusterDistFuncType;
		order2ClusteringType = clusterDistFuncType;
		order3ClusteringType = clusterDistFuncType;
	}
	
	
	
	//--------------- Functional系 ----------------//
	
	public void performClustering(){
		Dist d;
		
		if(doOrder1Clustering){
			// The Ward path builds the clustering from collapseOrder2and3 rather than from a slice
			// distance, and sets no distance or linkage function on it.
			if(order1ClusteringType.equals(ClusterDistFuncType.WARD)){
				order1Clustering = HierarchicalClustering.getHierarchicalClusteringBasedWardMethod( collapseOrder2and3(this) );
			}else{
				if(order1DistType.equals(DistFuncType.DISSIMILARITY)){
					d = getDistBetweenOrder1Slices(this);
				}else{
					d = getDistBetweenOrder1Slices(this);
				}
				// On the non-Ward path, distances between order-1 slices feed the clustering, and
				// its distance and linkage functions are set before perform is called.
				order1Clustering = new HierarchicalClustering( d );
				order1Clustering.setDistFunc(order1DistType);
				order1Clustering.setClusterDistFunc(order1ClusteringType);
			}
			// perform must run before getSortedTerminalNodes, because the reordering uses the
			// finished tree.
			order1Clustering.perform();
			reorderOrder1(order1Clustering.getSortedTerminalNodes());
		}
		
		// Order 2 is clustered after order 1 has been reordered, so its distances come from the
		// already reordered tensor. The collapse pairs rotate: 3 and 1 here, 1 and 2 for order 3.
		if(doOrder2Clustering){
			if(order2ClusteringType.equals(ClusterDistFuncType.WARD)){
				order2Clustering = HierarchicalClustering.getHierarchicalClusteringBasedWardMethod( collapseOrder3and1(this) );
			}else{
				if(order2DistType.equals(DistFuncType.DISSIMILARITY)){
					d = getDistBetweenOrder2Slices(this);
				}else{
					d = getDistBetweenOrder2Slices(this);
				}
				order2Clustering = new HierarchicalClustering( d );
				order2Clustering.setDistFunc(order2DistType);
				order2Clustering.setClusterDistFunc(order2ClusteringType);
			}
			order2Clustering.perform();
			reorderOrder2(order2Clustering.getSortedTerminalNodes());
		}
		
		if(doOrder3Clustering){
			if(order3ClusteringType.equals(ClusterDistFuncType.WARD)){
				order3Clustering = HierarchicalClustering.getHierarchicalClusteringBasedWardMethod( collapseOrder1and2(this) );
			}else{
				if(order3DistType.equals(DistFuncType.DISSIMILARITY)){
					d = getDistBetweenOrder3Slices(this);
				}else{
					d = getDistBetweenOrder3Slices(this);
				}
				order3Clustering = new HierarchicalClustering( d );
				order3Clustering.setDistFunc(order3DistType);
				order3Clustering.setClusterDistFunc(order3ClusteringType);
			}
			order3Clustering.perform();
			reorderOrder3(order3Clustering.getSortedTerminalNodes());
		}
	}
	
	public void printAsBinary(String outfile) throws FileNotFoundException, IOException {
		// Writes the whole object, including the clusterings and settings, so the fields involved
		// must be serializable. readFromBinary reads it back.
		ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(outfile)));
		out.writeObject(this);
		out.close();
	}
	
	public static ClusteredOrder3Tensor readFromBinary(String infile) throws FileNotFoundException, IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(infile)));
		// If the file holds an object of another type, the cast throws ClassCastException.
		ClusteredOrder3Tensor T = (ClusteredOrder3Tensor)in.readObject();
		in.close();
		return T;
	}
	//order fromのクラスタリングをorder toへコピー
	public void copyClustering(int from,int to){
		// A from or to outside 1 to 3 returns without changing anything. Otherwise both orders
		// share the same HierarchicalClustering object, and the target order is reordered by it. A
		// source order that has not been clustered gives null, which the setter dereferences and
		// fails on.
		HierarchicalClustering tmp = null;
		if(from == 1){
			tmp = order1Clustering;
		}else if(from == 2){
			tmp = order2Clustering;
		}else if(from == 3){
			tmp = order3Clustering;
		}else{
			return;
		}
		
		if(to == 1){
			setOrder1Clustering(tmp);
		}else if(to == 2){
			setOrder2Clustering(tmp);
		}else if(to == 3){
			setOrder3Clustering(tmp);
		}else{
			return;
		}
	}
}
