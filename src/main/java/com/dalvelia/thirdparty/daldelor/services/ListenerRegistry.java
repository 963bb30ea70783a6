/*
 * Declares an empty public interface; it defines no methods.
 */
package com.dalvelia.thirdparty.daldelor.services;

public interface ListenerRegistry {

}
