package com.app.loocl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** BarcodeValidator.validateBarcode: length (8, 12, 13 or 14) and the UPC/EAN check digit. */
public class BarcodeValidatorTest {

	@Test
	public void acceptsRightCheckDigitsOfTheAllowedLengthsOnly() {
		assertTrue(BarcodeValidator.validateBarcode("036000291452")); // UPC-A
		assertTrue(BarcodeValidator.validateBarcode("4006381333931")); // EAN-13
		assertTrue(BarcodeValidator.validateBarcode("4006381333900")); // EAN-13, weighted sum a multiple of 10: check digit 0
		assertFalse(BarcodeValidator.validateBarcode("036000291453")); // wrong check digit
		assertFalse(BarcodeValidator.validateBarcode("03600029143")); // right check digit, 11 long
		assertFalse(BarcodeValidator.validateBarcode("")); // empty: refused by length before the check digit is read
	}
}
