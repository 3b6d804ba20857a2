/*
 * Fits a polynomial to paired x and y samples by least squares, with every weight set to 1, and
 * evaluates the fitted curve. The constructor stores the samples and calls compute, which builds
 * the normal equations and passes them to solveLinearSystem; evaluate reads the coefficients left
 * behind. The degree argument is the number of coefficients, so degree 3 yields c0 + c1·x + c2·x².
 * A separate static helper returns a charset name for a file path.
 */
package com.quaviza.util;

import java.io.File;
import java.lang.reflect.Array;

public class PolynomialRegression {
   public PolynomialRegression(double[] x, double[] y, int degree) {

      if (x.length < 2 || x.length != y.length || degree < 2) {
         throw new IllegalArgumentException("IllegalArgumentException occurred.");
      }
      this.xValues = x;
      this.yValues = y;
      this.degree = degree;
      weights = new double[x.length];
      for (int i = 0 ; i < x.length ; i++) {
         weights[i] = 1.0;
      }
      // compute can return early, for instance with fewer samples than degree, leaving
      // coefficients null so that evaluate returns 0.0.
      compute();
   }

   public final double evaluate(double value) {

      if (coefficients == null) return 0.0;

      double r = 0;
      for (int i=0 ; i < coefficients.length ; i++) {
         r += coefficients[i]*Math.pow(value,i);
      }
      return r;
   }
   private void compute() {
      if (xValues == null || yValues == null) return;
      if (xValues.length <= 1) return;
      if (xValues.length != yValues.length) return;
      if (xValues.length < degree) return;
      if (degree < 2) return;

      // X[k] is the sum of x^k over all samples for k from 0 to 2·(degree−1); degree 3 gives five
      // sums, x^0 through x^4.
      double[] X = new double[2*(degree-1)+1];
      for (int i = 0 ; i < X.length ; i++) {
         for (int j = 0 ; j < xValues.length ; j++) {
            X[i] = X[i]+ Math.pow(xValues[j],i)* weights[j];
         }
      }
      double[] Y = new double[degree];
      for (int i = 0; i < Y.length ; i++) {
         for (int j = 0; j < xValues.length; j++) {
            Y[i] = Y[i]+ Math.pow(xValues[j],i)* yValues[j]* weights[j];
         }
      }
      // Entry (i, j) is the sum of x^(i+j), so for degree 3 row 0 reads X[0], X[1], X[2].
      double[][] trix = (double[][]) Array.newInstance(double.class, degree, degree);
      for (int i = 0 ; i < degree ; i++) {
         for (int j = 0 ; j < degree ; j++) {
            trix[i][j] = X[i+j];
         }
      }
      coefficients = solveLinearSystem(trix,Y);
   }
   /**
    * Solves trix·result = rhs recursively: takes the first nonzero entry as pivot, eliminates its
    * column from the other rows, solves the smaller system and back-substitutes. Returns null for
    * malformed input or when a matrix with every entry zero is reached.
    */
   private double[] solveLinearSystem(double trix[][], double[] rhs) {
      if (trix.length == 0 || trix.length != rhs.length) return null;
      for (double[] m : trix) {
         if (null == m || m.length != trix.length) return null;
      }

      int degree = trix.length-1;

      double[] result = new double[trix.length];
      if (degree == 0) {
         result[0] = rhs[0]/trix[0][0];
         return result;
      }
      double[][] submatrix = (double[][]) Array.newInstance(double.class, degree, degree);
      double[] subans = new double[degree];

      int pivotrow = -1, pivotcol = -1;
      for (int row = 0 ; row <= degree ; row++) {
         for (int col = 0 ; col <= degree ; col++) {
            if (trix[row][col] != 0) {
               pivotrow = row;
               pivotcol = col;
               break;
            }
         }
         if (pivotrow != -1) break;
      }

      if (pivotrow == -1) return null;

      int ds = 0;
      for (int d = 0 ; d <= degree ; d++) {
         if (d == pivotrow) continue;
         // Each other row is cross-multiplied with the pivot row instead of divided, which zeroes
         // the pivot column; that column is then dropped from the submatrix.
         subans[ds] = rhs[d] * trix[pivotrow][pivotcol] - rhs[pivotrow] * trix[d][pivotcol];
         int dt = 0;
         for (int t = 0; t <= degree ; t++) {
            if (t == pivotcol) continue;
            submatrix[ds][dt] = trix[d][t]*trix[pivotrow][pivotcol] - trix[pivotrow][t]*trix[d][pivotcol];
            dt++;
         }
         ds++;
      }

      double[] subsol = solveLinearSystem(submatrix, subans);
      if (subsol == null) return null;

      double s = rhs[pivotrow];
      ds = 0;
      // Subsolution values fill each column except the pivot's in order, and their share is
      // subtracted from the pivot row's right side so the pivot variable can be solved last.
      for (int i = 0 ; i <= degree ; i++) {
         if (i == pivotcol) continue;
         s -= trix[pivotrow][i] * subsol[ds];
         result[i] = subsol[ds];
         ds++;
      }
      result[pivotcol] = s/trix[pivotrow][pivotcol];

      return result;
   }
   private double[] xValues;
   private double[] yValues;
   private double[] weights;
   private double[] coefficients;
   private int degree;

   public static String detectEncoding(String path) {
      CharsetDetector detector = new CharsetDetector();
      String charset = CharsetDetector.charsetNames[detector.detectIndex(new File(path))];
      // a leading 0xFF byte marks little-endian UTF-16
      if ("Unicode".equals(charset) && CharsetDetector.readFirstBytes(new File(path))[0] == -1) {
         charset = "UTF-16LE";
      }

      return charset;
   }
}
