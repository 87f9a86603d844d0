/*
 * Holds rank th out of outof, with weight 1 - th/outof: 2 of 8 gives 0.75, and outof of zero or
 * less gives 0.
 */
package com.lorrenix.client.swing.view.tasklist;

public class TypePriority {

	private float weightPercentage = 0;

	private int th = 0;

	public TypePriority(int th, int outof) {
		this.th = th;
		if (outof > 0) {
			weightPercentage = 1 - (float)th / outof;
		}
		else {
			weightPercentage = 0;
		}
	}

	public int getWeight() {
		return th;
	}

	public float getWeightPercentage() {
		return weightPercentage;
	}
	
}
