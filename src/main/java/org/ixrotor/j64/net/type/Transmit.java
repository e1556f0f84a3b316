/*
 * Common contract for payload carriers: getData returns the payload of type T.
 */
package org.ixrotor.j64.net.type;

public interface Transmit<T> {

    public T getData();
}
