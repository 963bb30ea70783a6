/*
 * Declares a factory whose create method builds an IheService and may throw.
 */
package com.dalvelia.ihe.service;

public interface IheServiceConstr {
	public abstract IheService create() throws Exception ;
}
