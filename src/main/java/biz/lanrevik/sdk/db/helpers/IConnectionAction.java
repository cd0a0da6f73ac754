/*
 * One action with no argument or result, run through execute.
 */
package biz.lanrevik.sdk.db.helpers;

public interface IConnectionAction {
	void execute();
}
