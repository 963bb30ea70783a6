/*
 * Declares a service with start, pause, force and stop operations, each allowed to throw.
 */
package com.dalvelia.ihe.service;

public interface IheService {
	public abstract void start() throws Exception ;
	public abstract void pause() throws Exception ;
	public abstract void force() throws Exception ;
	public abstract void stop() throws Exception ;
	
}
