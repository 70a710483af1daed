/*
 * Factory that returns a new KokomeBusinessImpl bound to the given ConnectionFactory on every
 * call.
 */
package tw.com.weltavo.kokome.android.business;

import tw.com.weltavo.kokome.android.business.impl.KokomeBusinessImpl;
import tw.com.weltavo.kokome.android.tools.ConnectionFactory;

public class BusinessGetter {

	public static KokomeBusiness getKokomeBusiness(ConnectionFactory cf){
		return new KokomeBusinessImpl(cf);
	}
	
}
