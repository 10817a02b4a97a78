/*
 * Holds the universe of genes and a filtered map of named gene sets, with size limits that the
 * filtering applies. allGenes must be set before setGeneSets runs, since a null list makes the
 * HashSet constructor throw. Changing the limits affects only sets filtered afterwards.
 */
package eem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractGeneSetAnalysis implements GeneSetAnalysis {

	protected List<String> allGenes;
	protected Map<String,List<String>> seedGeneSets = new HashMap<String,List<String>>();
	protected int minGeneSetSize = 1;
	protected int maxGeneSetSize = Integer.MAX_VALUE;

	//keeps the genes of each set that allGenes holds, and the sets whose size lies within the limits
	public void setGeneSets(Map<String,List<String>> seedGeneSets){
		Set<String> genes = new HashSet<String>(allGenes);
		this.seedGeneSets = new HashMap<String,List<String>>();
		for(String genesetId:seedGeneSets.keySet()){
			List<String> geneset = new ArrayList<String>();
			for(String g:seedGeneSets.get(genesetId)){
				// Drops genes outside allGenes and repeated genes, keeping first-seen order; e.g.
				// with min 2, [a, a, b, x] with x unknown becomes [a, b] and is kept.
				if(genes.contains(g) && !geneset.contains(g)){
					geneset.add(g);
				}
			}
			if(geneset.size()>=minGeneSetSize && geneset.size()<=maxGeneSetSize){
				this.seedGeneSets.put(genesetId, geneset);
			}
		}
	}

	public void setMaxGeneSetSize(int x){
		maxGeneSetSize = x;
	}

	public void setMinGeneSetSize(int x){
		minGeneSetSize = x;
	}

}
