package utility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * agglomerative hierarchical clustering of the names of a Dist
 */
public class HierarchicalClustering implements Serializable {
	private static final long serialVersionUID = 1L;

	//DISSIMILARITY: the values of the Dist are taken as they are, the smaller the closer
	public enum DistFuncType { DISSIMILARITY }

	//AVERAGE: average linkage; WARD: Ward's method on squared Euclidean distances
	public enum ClusterDistFuncType { AVERAGE, WARD }

	private static class Node implements Serializable {
		private static final long serialVersionUID = 1L;
		String name;
		Node left, right;
		int size = 1;
	}

	private Dist dist;
	private DistFuncType distFunc = DistFuncType.DISSIMILARITY;
	private ClusterDistFuncType clusterDistFunc = ClusterDistFuncType.AVERAGE;
	private Node root;

	public HierarchicalClustering(Dist dist){
		this.dist = dist;
	}

	public HierarchicalClustering(HierarchicalClustering H){
		dist = H.dist;
		distFunc = H.distFunc;
		clusterDistFunc = H.clusterDistFunc;
		root = H.root;
	}

	public void setDistFunc(DistFuncType distFunc){
		this.distFunc = distFunc;
	}

	public void setClusterDistFunc(ClusterDistFuncType clusterDistFunc){
		this.clusterDistFunc = clusterDistFunc;
	}

	//clustering of the rows of M by Ward's method; perform() performs it
	public static HierarchicalClustering getHierarchicalClusteringBasedWardMethod(MyMat M){
		List<String> rows = M.getRowNames();
		List<List<Double>> v = new ArrayList<List<Double>>();
		for(String s : rows) v.add(M.getSubMatByRow(List.of(s)).asList());
		Dist D = new Dist(rows);
		for(int i=0; i<rows.size(); i++){
			for(int j=0; j<i; j++) D.set(i, j, Math.pow(MyFunc.euclideanDist(v.get(i), v.get(j)), 2));
		}
		HierarchicalClustering H = new HierarchicalClustering(D);
		H.setClusterDistFunc(ClusterDistFuncType.WARD);
		return H;
	}

	//merges the two closest clusters until one is left; the distances to a merged cluster follow Lance-Williams
	public void perform(){
		List<String> names = dist.getNames();
		int n = names.size();
		Node[] C = new Node[n];
		double[][] D = new double[n][n];
		for(int i=0; i<n; i++){
			C[i] = new Node();
			C[i].name = names.get(i);
			for(int j=0; j<n; j++) D[i][j] = dist.get(names.get(i), names.get(j));
		}
		for(int m=1; m<n; m++){
			int a = -1, b = -1;
			for(int i=0; i<n; i++){
				for(int j=i+1; j<n; j++){
					if(C[i] != null && C[j] != null && (a < 0 || D[i][j] < D[a][b])){
						a = i;
						b = j;
					}
				}
			}
			double na = C[a].size, nb = C[b].size;
			for(int k=0; k<n; k++){
				if(C[k] == null || k == a || k == b) continue;
				double nk = C[k].size;
				if(clusterDistFunc == ClusterDistFuncType.WARD){
					D[a][k] = ((na+nk)*D[a][k] + (nb+nk)*D[b][k] - nk*D[a][b])/(na+nb+nk);
				}else{
					D[a][k] = (na*D[a][k] + nb*D[b][k])/(na+nb);
				}
				D[k][a] = D[a][k];
			}
			Node N = new Node();
			N.left = C[a];
			N.right = C[b];
			N.size = C[a].size + C[b].size;
			C[a] = N;
			C[b] = null;
		}
		root = (n > 0)? C[0] : null;
	}

	//the leaves' names in dendrogram order
	public List<String> getSortedTerminalNodes(){
		List<String> leaves = new ArrayList<String>();
		addTerminalNodes(root, leaves);
		return leaves;
	}

	private static void addTerminalNodes(Node N, List<String> leaves){
		if(N == null) return;
		if(N.name != null) leaves.add(N.name);
		addTerminalNodes(N.left, leaves);
		addTerminalNodes(N.right, leaves);
	}
}
