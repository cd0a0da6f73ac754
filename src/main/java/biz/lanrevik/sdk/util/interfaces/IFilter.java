/*
 * A single-method test that accepts or rejects a value of type T.
 */
package biz.lanrevik.sdk.util.interfaces;

public interface IFilter<T> {

	public boolean evaluate(T vo);
	
}
