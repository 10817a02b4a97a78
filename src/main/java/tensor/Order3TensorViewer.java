package tensor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * shows each order-3 slice of a tensor, under its name, as a grid of cells (order 1 down, order 2 across)
 * shaded from blue (the tensor's min) through white to red (its max)
 */
public class Order3TensorViewer extends JPanel {
	private static final long serialVersionUID = 1L;
	private static final int CELL = 12, GAP = 20;
	private Order3Tensor T;

	public Order3TensorViewer(Order3Tensor T){
		this.T = T;
		setBackground(Color.WHITE);
		setPreferredSize(new Dimension(GAP + T.getDimOfOrder3()*(T.getDimOfOrder2()*CELL + GAP), 2*GAP + T.getDimOfOrder1()*CELL));
	}

	private static Color getColor(double d, double min, double max){
		float t = (max > min)? (float)((d - min)/(max - min)) : 0.5f;
		return (t < 0.5f)? new Color(2*t, 2*t, 1f) : new Color(1f, 2*(1-t), 2*(1-t));
	}

	protected void paintComponent(Graphics g){
		super.paintComponent(g);
		double min = T.min(), max = T.max();
		for(int k=0; k<T.getDimOfOrder3(); k++){
			int x0 = GAP + k*(T.getDimOfOrder2()*CELL + GAP);
			g.setColor(Color.BLACK);
			g.drawString(T.getName3().get(k), x0, GAP - 5);
			for(int i=0; i<T.getDimOfOrder1(); i++){
				for(int j=0; j<T.getDimOfOrder2(); j++){
					g.setColor(getColor(T.get(i, j, k), min, max));
					g.fillRect(x0 + j*CELL, GAP + i*CELL, CELL, CELL);
				}
			}
		}
	}
}
