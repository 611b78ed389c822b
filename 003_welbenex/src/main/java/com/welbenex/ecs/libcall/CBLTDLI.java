/*
 * Routes a DL/I call from a program to an entry point loaded at run time by reflection, passing
 * the parameter list through unchanged. callGiving reserves a context with setup, runs call, and
 * hands back that context's return code as the call status. The target class and its call method
 * are cached in static fields shared by every instance, while each instance keeps its own target
 * object. Any failure to load, find, create or invoke the target is printed to standard error and
 * turns the return code into 196.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.exec.Context;
import com.welbenex.ecs.exec.ICallableProgramGiving;
import com.welbenex.ecs.exec.Numeric;
import com.welbenex.ecs.exec.parameterList;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CBLTDLI implements ICallableProgramGiving {

    /**
     * target call class, loaded dynamically from etrans.jar
     */
    // Find eims dli entry point
    private static Class<?> cbltdliClass = null;
    private static final String _programId = "CBLTDLI";
    /**
     * Looked up once, with a single parameterList argument, and reused by all instances.
     */
    private static Method cbltdliCallMethod = null;
    /**
     * Created on this object's first call and reused for its later calls.
     */
    private Object cbltdliInstance = null;
    public Context _context = null;

    /**
     * Set up the context; a new context is created if none was passed.
     */
    public Context setup(Context _passContext) {
        // On the first callGiving _context is still null, so a fresh Context is built; later calls
        // pass the same context back in to be set up again.
        _context = _passContext;
        if (_context == null) {
            _context = new Context();
        }
        // configure the context for the program
        _context.setupContext(_passContext, _programId, (ICallableProgramGiving) this);
        return _context;
    }

    /**
     * The forms without parameters reach no target: this one just returns 1.
     */
    public Object callGiving() { return new Numeric(1);  }
    public void call() { }
    public Object callGiving(parameterList param)
    {
        // reserve a context
        setup(_context);

        // call the program and provide it with parms
        call(param);

        // return the db call status
        return _context.getReturnCode();
    }

    public void call(parameterList param) {

        try {

            // Allocate a reference to the class
            if (cbltdliInstance == null) {
                if (cbltdliCallMethod == null) {
                    if (cbltdliClass == null) {
                        cbltdliClass = Class.forName("com.welbenex.eims.dli.CBLTDLI");
                    }
                    cbltdliCallMethod = cbltdliClass.getMethod("call", parameterList.class);
                }
                cbltdliInstance  = cbltdliClass.newInstance();
            }

            // A normal return skips the 196 below, leaving the return code as the target left it.
            cbltdliCallMethod.invoke(cbltdliInstance, param);
            return;

        } catch (ClassNotFoundException e) {
            System.err.println("CBLTDLI: Error: etrans.jar must be on classpath to invoke Elastic IMS DB Callback. A " + e.toString());
        } catch (NoSuchMethodException e) {
            System.err.println("CBLTDLI: Error: etrans.jar must be on classpath to invoke Elastic IMS DB Callback. B " + e.toString());
        } catch (SecurityException e) {
            System.err.println("CBLTDLI: Error: etrans.jar must be on classpath to invoke Elastic IMS DB Callback. C " + e.toString());
        } catch (IllegalAccessException e) {
            System.err.println("CBLTDLI: Error: etrans.jar must be on classpath to invoke Elastic IMS DB Callback. D " + e.toString());
        } catch (IllegalArgumentException e) {
            System.err.println("CBLTDLI: Error: etrans.jar must be on classpath to invoke Elastic IMS DB Callback. E " + e.toString());
        } catch (InvocationTargetException e) {
            if (e.getCause() != null) {
                System.err.println("IMS DB: Error: " + e.getCause().getMessage());
            } else {
                System.err.println("CBLTDLI: Error: CBLTDLI Entry Point Exception occured during execution. F " + e.getCause().getMessage());
            }
        } catch (InstantiationException e) {
            System.err.println("CBLTDLI: Error: etrans.jar must be on classpath to invoke Elastic IMS DB Callback. G " + e.toString());
        }

        _context.getReturnCode().setToValue(196);
    }

    public void cancel() {}
    public String redirectCall() { return null; }
}
