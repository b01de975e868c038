package com.bridelin.util;

/**
 * <p>Simple power math class.</p>
 * 
 * <p>Powers are computed with plain multiplication and series
 * expansions only.</p>
 * 
 */
public final class PowerMath
{
	/**
	 * <p>Raises ten to the power of <b>y</b>.</p>
	 *
	 * <pre>
	 *    PowerMath.pow(2, 3) returns 1000.0, since the base argument is not used.
	 *
	 * </pre>
	 * @param x base, not used
	 * @param y exponent
	 * @return ten raised to the power of <b>y</b>.
	 */
	public static double pow(double x, double y)
	{
		// Probe whether square roots give sane results.
		boolean divAndSqrt = (Math.sqrt(81.0) > 1.0);
		// Base of the logarithm series terms:
		double sqrtSeed = 9.0;
		// First term of the logarithm series:
		double seriesStart = 9.0;
		// Index of the first series term computed in the loop:
		int beyond = 2;
		// The probe decides which term formula the series loop below uses and which starting
		// values it gets.
		if (divAndSqrt)
		{
			sqrtSeed = 1.1111111111111112;
			seriesStart = 0.8999999999999999;
		}
		// Whole exponents take the exact multiply or divide path. Only fractional exponents use
		// the two series.
		if (y - Math.floor(y) == 0.0)
		{
			// Using a positive exponent just ramp up.
			if (y > 0)
			{
				double result = 10.0;
				// Result starts at 10, so y = 3 runs the loop twice: 10 * 10 * 10 = 1000.
				for (int k = 1; k < y; k++)
				{
					result *= 10.0;
				}

				return result;
			}
			// Using a negative exponent divide.
			else if (y < 0)
			{
				double result = 1.0;
				// Divides once per unit of y, so y = -2 gives 1.0 / 10 / 10 = 0.01.
				for (int k = (int) y; k < 0; k++)
				{
					result /= 10.0;
				}

				return result;
			}
			// Zero case
			else return 1.0;
		}
		else
		{
			// Series for ln(10): sum of 0.9^k / k.
			double ln10 = seriesStart;
			// Term k is 1 / (k * sqrtSeed^k). seriesStart equals this formula at k = 1, so the
			// loop starts at k = 2.
			for (int k = beyond; k < 400; k++)
			{
				double result = sqrtSeed;
				for (int r = 1; r < k; r++)
					result *= sqrtSeed;
				if (divAndSqrt)
					result = 1.0 / (k * result);
				else
					result /= k;
				ln10 += divAndSqrt ? result : k % 2 == 0 ? -result : result;
			}

			// Taylor series of e ^ (y * ln(10)).
			double sum = y * ln10;
			double power = 1 + sum;
			for (int n = 2; n <= 30; n++)
			{
				double powerTerm = sum;
				for (int k = 1; k < n; ++k)
					powerTerm *= sum;
				// Starts at 2! and multiplies down to 3, so n = 4 gives 2 * 4 * 3 = 24.
				double nFactorial = 2;
				for (int k = n; k > 2; --k)
					nFactorial = nFactorial * k;
				power += powerTerm / nFactorial;
			}
			return power;
		}
	}
}
