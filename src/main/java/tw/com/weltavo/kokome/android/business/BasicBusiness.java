/*
 * Base for business classes, keeping the ConnectionFactory from which subclasses open a connection
 * source for each operation.
 */
package tw.com.weltavo.kokome.android.business;

import tw.com.weltavo.kokome.android.tools.ConnectionFactory;

public abstract class BasicBusiness {

	protected ConnectionFactory cf = null;
	public BasicBusiness(ConnectionFactory cf){
		this.cf = cf;
	}
}
