/*
 * Launches WatchedProgram in a new JVM through JDI's default launching connector, with the AspectJ
 * weaver from the test class path as java agent, and follows its events. Class prepare requests
 * for three classes let the test put breakpoints on breakHere and fireWatchBreakEvent as each
 * class loads. At the breakHere stop, the test arms a watch on the program's name item from inside
 * the target. Each later watch stop records DataWatchPoint's currentWatchpointBreak, and loading
 * CobolExceptionPause records a marker, until the VM disconnects.
 */
package com.welbenex.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.jdi.Bootstrap;
import com.sun.jdi.ClassType;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.LaunchingConnector;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.VMDisconnectEvent;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.EventRequestManager;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** Runs a program woven by the AspectJ agent under JDI, with the breakpoints the IDE's debug launch sets. */
class DataWatchpointTest {
	@Test
	void watchedItemChangedByMoveFiresTheWatchBreak() throws Exception {
		String cp = System.getProperty("java.class.path");
		String weaver = Arrays.stream(cp.split(File.pathSeparator)).filter(p -> p.contains("aspectjweaver")).findFirst().get();
		LaunchingConnector launcher = Bootstrap.virtualMachineManager().defaultConnector();
		Map<String, Connector.Argument> args = launcher.defaultArguments();
		args.get("main").setValue(WatchedProgram.class.getName());
		// The child gets the weaver as its agent and this JVM's class path, so it loads the same
		// runtime and test classes.
		args.get("options").setValue("-javaagent:" + weaver + " -cp " + cp);
		VirtualMachine vm = launcher.launch(args);
		// The child's output is copied on separate threads so the child cannot block on a full
		// pipe.
		drain(vm.process().getInputStream());
		drain(vm.process().getErrorStream());
		EventRequestManager erm = vm.eventRequestManager();
		// Class prepare requests let breakpoints be set as each class loads, before its code runs;
		// the launched VM waits until the resume below.
		for (String c : List.of("com.welbenex.ecs.exec.BreakClass", DataWatchPoint.class.getName(), "com.welbenex.ecs.exec.CobolExceptionPause")) {
			ClassPrepareRequest prepare = erm.createClassPrepareRequest();
			prepare.addClassFilter(c);
			prepare.enable();
		}
		List<String> stops = new ArrayList<>();
		vm.resume();
		for (boolean running = true; running;) {
			EventSet set = vm.eventQueue().remove(60000);
			for (Event e : set) {
				if (e instanceof ClassPrepareEvent) {
					ReferenceType type = ((ClassPrepareEvent) e).referenceType();
					if (type.name().endsWith("CobolExceptionPause"))
						stops.add("exception pause");
					for (String m : List.of("breakHere", "fireWatchBreakEvent"))
						for (Method method : type.methodsByName(m))
							erm.createBreakpointRequest(method.location()).enable();
				} else if (e instanceof BreakpointEvent && ((BreakpointEvent) e).location().method().name().equals("breakHere")) {
					ClassType program = (ClassType) vm.classesByName(WatchedProgram.class.getName()).get(0);
					ObjectReference item = (ObjectReference) program.getValue(program.fieldByName("name"));
					// Runs setWatchpointBreak inside the target, resuming only the stopped thread,
					// with DataWatchPoint.ON_CHANGE and an empty string as arguments.
					item.invokeMethod(((BreakpointEvent) e).thread(), item.referenceType().methodsByName("setWatchpointBreak").get(0),
							List.of(vm.mirrorOf(DataWatchPoint.ON_CHANGE), vm.mirrorOf("")), ObjectReference.INVOKE_SINGLE_THREADED);
				} else if (e instanceof BreakpointEvent) {
					ReferenceType dwp = ((BreakpointEvent) e).location().declaringType();
					// A string mirror's toString keeps its quotes, which is why the expected list
					// holds quoted names.
					stops.add(dwp.getValue(dwp.fieldByName("currentWatchpointBreak")).toString());
				} else if (e instanceof VMDisconnectEvent) {
					running = false;
				}
			}
			set.resume();
		}
		// Four moves follow the arming of the watch, but only two watch stops are expected,
		// followed by the marker from loading the pause class.
		assertEquals(List.of("\"WS-REC.WS-NAME\"", "\"WS-REC\"", "exception pause"), stops);
	}

	private static void drain(InputStream in) {
		new Thread(() -> {
			try {
				in.transferTo(System.out);
			} catch (Exception e) {
			}
		}).start();
	}
}
