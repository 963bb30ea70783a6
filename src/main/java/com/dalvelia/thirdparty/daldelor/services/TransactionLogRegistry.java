/*
 * Declares an empty public class with no fields or methods.
 */
package com.dalvelia.thirdparty.daldelor.services;

public class TransactionLogRegistry {
	
}
