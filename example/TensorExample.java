import java.awt.GraphicsEnvironment;

import javax.swing.JFrame;

import tensor.ClusteredOrder3Tensor;

/**
 * reads a tensor of '>'-headed slices, clusters each order, prints it, saves and reloads it, and shows it
 */
public class TensorExample {
	public static void main(String[] args) throws Exception {
		ClusteredOrder3Tensor T = new ClusteredOrder3Tensor(args[0]);
		T.printDimension();
		T.performClustering();
		T.print();
		String bin = System.getProperty("java.io.tmpdir") + "/tensor.bin";
		T.printAsBinary(bin);
		ClusteredOrder3Tensor R = ClusteredOrder3Tensor.readFromBinary(bin);
		System.out.println("reloaded: order1 " + R.getName1() + ", order2 " + R.getName2() + ", order3 " + R.getName3());
		if(GraphicsEnvironment.isHeadless()){
			System.out.println("no display: the viewer is not shown");
			return;
		}
		JFrame frame = new JFrame("tensor");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(R.getViewer());
		frame.pack();
		frame.setVisible(true);
	}
}
