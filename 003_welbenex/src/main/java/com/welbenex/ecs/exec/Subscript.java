/*
 * Base for subscripted access to a Variable: it keeps the base variable, a reusable clone and a
 * MultiMap of proxy variables keyed by index. The constructor stores per-dimension strides and
 * maximum indexes in reverse order. resetMemoryAndAddressIfNeeded turns 1-based dims into an
 * address and repoints a proxy there. flushAll starts a numbered pass so that each instance
 * flushes its base, reusable instance and every mapped proxy at most once per pass; finished
 * flushes before clearing the map.
 */
package com.welbenex.ecs.exec;

import com.welbenex.ecs.util.MultiMap;

import java.util.Map;

public abstract class Subscript {

       /**
        * indices hold each maximum minus one, so the product is the product of the maximums:
        * maxIndexes {3,4} give 3*4 = 12.
        */
       public int elements() {
           int rc = 1;
           for (int i = 0; i < indices.length; i++) {
                rc *= indices[i] + 1;
           }
           return rc;
       }

       public Subscript(Variable orig, int[] maxIndexes, int[] sizes) {
           base = orig;
           reusableInstance = (Variable)base.clone();
           proxy = new MultiMap(true,maxIndexes);
           offsets = new int[sizes.length];
           indices = new int[maxIndexes.length];
           // Both arrays are written back to front: maxIndexes {3,4} with sizes {20,5} give
           // indices {3,2} and offsets {5,20}.
           for (int i = 0; i < sizes.length; i++) {
                offsets[offsets.length - i - 1] = sizes[i];
                indices[maxIndexes.length - i - 1] = maxIndexes[i] - 1;
           }
       }

       public abstract Variable gett(int ... dims);

       public abstract Variable get(int ... dims);

       protected abstract Variable put(int ... dims);

       private void flushIt(Map<Integer,Object> m) {
               if (m == null)
                  return;
               // Reads keys 1 through m.size() at each level, recursing into nested maps and
               // flushing leaf variables; null entries are skipped.
               for (int i = 1; i <= m.size(); i++) {
                    Object o = m.get(i);
                    if (o instanceof Map) {
                        flushIt((Map)o);
                    } else {
                        Variable proxyVariable = (Variable)o;
                        if (proxyVariable != null) {
                            proxyVariable.flushToMemory();
                        }
                    }

               }
       }

       /**
        * Static, so one pass number is shared by every Subscript; mapModifyOnce records the last
        * pass this instance handled.
        */
       private static long MODIFY_ONCE;
       private long mapModifyOnce;

       private int[] offsets;
       private int[] indices;
       protected void resetMemoryAndAddressIfNeeded(Variable prx, int ... dims) {
               Variable baseObject = getBase();
               int  baseAddress = baseObject.getAddress();
               Memory     baseMemory = baseObject.getMemory();

               int ptrAddr = baseAddress;
               for (int i = 0; i < dims.length; i++) {
                    // dims are 1-based and paired with the reversed offsets: with offsets {5,20},
                    // dims (2,3) give base + 5*1 + 20*2 = base + 45.
                    ptrAddr += offsets[i] * (dims[i] -1);
               }
               // The proxy is repointed only when its memory or address changed. A pending write
               // goes to the old address first; clearing valid and dirty then drops its cached
               // value, so nothing cached is written to the new address.
               if (prx.getMemory()  != baseMemory
                || prx.getAddress() != ptrAddr) {
                   if (prx.dirty) {
                       prx.flushToMemory();
                   }
                   prx.setMemoryOld(baseMemory);
                   prx.setAddress(ptrAddr);
                   prx.valid = false;
                   prx.dirty = false;
               }
       }

       protected void flushAll() {
            // Incrementing the shared Variable.ModifyOnce starts a new pass, so flushAllContinue
            // runs the flush once and then returns early on any repeat call during the same pass.
            MODIFY_ONCE = ++Variable.ModifyOnce;
            flushAllContinue();
       }

       //Move on to a potentially sub portion of this layout
       protected void flushAllContinue() {
            if (mapModifyOnce == MODIFY_ONCE) {
                return;
            }
            mapModifyOnce = MODIFY_ONCE;

            getBase().flushToMemory();
            getReusableInstance().flushToMemory();
            flushIt(getProxy().getMap());
       }

       public void finished() {
           // Flushing comes first so that dirty proxies reach memory before clear drops them from
           // the map.
           flushAll();
           clear();
       }

       private MultiMap proxy;
       private Variable base;
               private Variable reusableInstance;
       public MultiMap getProxy() {
               return proxy;
       }

       public Variable getBase() {
               return base;
       }

       public Variable getReusableInstance() {
               return reusableInstance;
       }

       //Reset the proxy map
       public void clear() {
               getProxy().clear();
       }


}
