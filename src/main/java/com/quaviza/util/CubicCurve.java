package com.quaviza.util;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Cubic polynomial evaluation and integer grouping helpers.
 */
public final class CubicCurve {

	private float constantTerm;
    private float linearTerm;
    private float quadraticTerm;
    private float cubicTerm;

    /**
     * CubicCurve opject
     * 
     * @param constantTerm constant term of the polynomial
     * @param linearTerm linear
     * @param quadraticTerm quadratic
     * @param cubicTerm cubic
     */
    public CubicCurve(float constantTerm, float linearTerm, float quadraticTerm, float cubicTerm) {
    	this.constantTerm = constantTerm;
        this.linearTerm = linearTerm;
        this.quadraticTerm = quadraticTerm;
        this.cubicTerm = cubicTerm;
    }

    /**
     * Evaluates cubic polynomial for given argument and returns value
     *
     * @param x argument
     *
     * @return value of the polynomial
     */
    public final float evaluate(float x) {
        // Horner form needs three multiplications and no powers.
        return ((this.cubicTerm * x + this.quadraticTerm) * x + this.linearTerm) * x + this.constantTerm;
    }

    /**
     * Group sequential integers in a sorted ArrayList<Integer>. For example:
     *  (1,2,3,4,7,8,10) --> {1,2,3,4},{7,8},{10}
     */
    public static ArrayList groupConsecutive(final ArrayList list) {
        ArrayList result = new ArrayList();
        ArrayList subgroup = null;
        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
			int current = (Integer) iterator.next(); 
            // A new group starts unless current is exactly one past the group's last element.
            if(subgroup == null || ((Integer)subgroup.get(subgroup.size() - 1)).intValue() + 1 != current) {
                subgroup = new ArrayList();
                result.add(subgroup);
            }
            subgroup.add(current);
		}
        return result;
    }
}
