/*
 * Runs a Runnable inside a new transaction. If the runnable throws, the transaction is marked for
 * rollback, the exception is rethrown, and the handle closes through try-with-resources.
 */
package kd.pmc.pmpd.business.helper;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

public class TXServiceHelper {
  
  public static void executeWithTX(Runnable runnable) {
    // The overload without a tag uses "noname" as the transaction tag.
    executeWithTX("noname", runnable);
  }
  
  public static void executeWithTX(String tag, Runnable runnable) {
    try (TXHandle txHandle = TX.requiresNew(tag)) {
      try {
        runnable.run();
      } catch (Exception e) {
        txHandle.markRollback();
        throw e;
      }
    }
  }
}
