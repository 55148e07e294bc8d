package com.app.loocl;

/*
 Check digit validation for UPC/EAN barcodes:
 the digits before the check digit are weighted 3 and 1 alternately,
 starting from the rightmost one with weight 3. The check digit is the
 amount needed to bring the weighted sum up to the next multiple of 10.
 */
public class BarcodeValidator
{
	public static boolean validateLengthForBarcode(String strBarcode)
	{
		// Only the lengths 8, 12, 13 and 14 (EAN-8, UPC-A, EAN-13 and GTIN-14) pass.
		return (strBarcode.length() == 8 || strBarcode.length() == 12 || strBarcode.length() == 13 || strBarcode.length() == 14);
	}
	
	public static boolean validateCheckDigitForBarcode(String strBarcode)
	{
		short barcodeLength = (short) strBarcode.length();
		char[] charBarcode = strBarcode.toCharArray();
		
		boolean isEven = true; // rightmost digit before the check digit gets the factor
		int factor = 3;
		
		// The last character is the check digit. Non-digit characters are not rejected and count
		// as their offset from '0'.
		int checkDigit = charBarcode[barcodeLength - 1] - '0';
		System.out.println("checkdigit = " + checkDigit);
		
		int odds = 0, evens = 0;
		int calc = 0, lastCalcDigit = 0, total = 0;
		
		// since the check digit should not be included in the calculation,
		// we start at barcodeLength - 2 and not barcodeLength
		for(int j = barcodeLength - 2; j >= 0; j--)
		{
			// Example 036000291452 gives weighted digits 42 and plain digits 16, for a total of
			// 58. The last digit is 8, so the expected check digit is 10-8=2, and this matches.
			int currentNum = charBarcode[j] - '0'; 
			
			if(isEven)
			{
				evens += currentNum * factor;
				isEven = false;
			}
			else
			{
				odds += currentNum;
				isEven = true;
			}
		}
		
		total = odds + evens;
		
		System.out.println("total = " + total);
		
		// get last digit of total
		String tempString = String.valueOf(total);
		// This is the same as total % 10.
		lastCalcDigit = tempString.charAt(tempString.length() - 1) - '0'; 
		
		System.out.println("lastCalcDigit = " + lastCalcDigit);
		
		// calculate
		if(lastCalcDigit != 0)
			calc = 10 - lastCalcDigit;
		
		return (calc == checkDigit);
	}
	
	public static boolean validateBarcode(String strBarcode)
	{
		// Length is checked first, so an empty string never reaches the check digit code.
		return validateLengthForBarcode(strBarcode) && validateCheckDigitForBarcode(strBarcode);
	}
}
