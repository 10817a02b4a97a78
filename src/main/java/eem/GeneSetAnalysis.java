package eem;

import java.util.List;
import java.util.Map;

public interface GeneSetAnalysis {

	/**
	 * sets the gene sets to be analyzed
	 * @param seedGeneSets
	 */
	public void setGeneSets(Map<String,List<String>> seedGeneSets);

	public void setMaxGeneSetSize(int x);

	public void setMinGeneSetSize(int x);

	/**
	 * Runs the analysis over the gene sets given beforehand through setGeneSets.
	 */
	public void perform();

}
