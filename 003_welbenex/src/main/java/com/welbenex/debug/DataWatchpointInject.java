/*
 * An AspectJ aspect that halts the running program when a watched variable is changed. Its advice
 * counts how deeply the matched modifying methods on Variable and its numeric and pointer subtypes
 * are nested, in one instance field shared by all the advice. Only when the outermost such method
 * returns does it ask DataWatchPoint whether the receiver hits a watchpoint, and on a hit it
 * records the variable's qualified name and fires the break event. Around each Context.call it has
 * the context store its watchpoint information before the call and restore it after a normal
 * return.
 */
package com.welbenex.debug;

import com.welbenex.ecs.exec.Binary;
import com.welbenex.ecs.exec.BinaryRev;
import com.welbenex.ecs.exec.Comp1;
import com.welbenex.ecs.exec.Comp1MVS;
import com.welbenex.ecs.exec.Comp1R;
import com.welbenex.ecs.exec.Comp2;
import com.welbenex.ecs.exec.Comp2MVS;
import com.welbenex.ecs.exec.Comp2R;
import com.welbenex.ecs.exec.CompD;
import com.welbenex.ecs.exec.CompD2;
import com.welbenex.ecs.exec.CompS;
import com.welbenex.ecs.exec.Context;
import com.welbenex.ecs.exec.DataPointer;
import com.welbenex.ecs.exec.Display;
import com.welbenex.ecs.exec.DisplayA;
import com.welbenex.ecs.exec.DisplayH;
import com.welbenex.ecs.exec.DisplayMVS;
import com.welbenex.ecs.exec.DisplayP;
import com.welbenex.ecs.exec.Numeric;
import com.welbenex.ecs.exec.PackedDecimal;
import com.welbenex.ecs.exec.PackedDecimal6;
import com.welbenex.ecs.exec.PackedDecimalA;
import com.welbenex.ecs.exec.PackedDecimalI;
import com.welbenex.ecs.exec.PackedDecimalP;
import com.welbenex.ecs.exec.Variable;

import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class DataWatchpointInject {
	
	/**
	 * Depth of modifying methods now running. It goes up before each matched method and down after
	 * it returns or throws.
	 */
	int nestedCntr = 0;

// Create one instance of each data type once variable initialization has completed
@AfterReturning(value="execution (* com.welbenex.ecs.exec.Variable.completeInitialization(..))")  
public void adviceInitialize() {
	// Each object is thrown away at once; the first construction of each class makes Java load it
	// and run its static initializers here, such as CompS reading the display.s parameter.
	new Binary();
	new BinaryRev();
	new Comp1();
	new Comp1MVS();
	new Comp1R();
	new Comp2();
	new Comp2MVS();
	new Comp2R();
	new CompD();
	new CompD2();
	new CompS();
	new Numeric();
	new Display();
	new DisplayA();
	new DisplayH();
	new DisplayMVS();
	new DisplayP();
	new DataPointer();
	new PackedDecimal();
	new PackedDecimal6();
	new PackedDecimalA();
	new PackedDecimalI();
	new PackedDecimalP();
	}
	
	/**
	 * target(callee) binds the receiver of the matched execution. A method picked by two terms,
	 * such as setAddressNull and setAddress*, is still one join point, so each advice runs once
	 * per execution.
	 */
	@Pointcut("(" +
			"(execution (* com.welbenex.ecs.exec.Variable.addPointer(..))) ||" +		
			"(execution (* com.welbenex.ecs.exec.Variable.clearIfNumeric(..))) ||" +
			"(execution (* com.welbenex.ecs.exec.Variable.fromByteArray(..))) ||" +
			"(execution (* com.welbenex.ecs.exec.Variable.fromDataPointer(..))) ||" +
			"(execution (* com.welbenex.ecs.exec.Variable.writeBytesToMemory(..))) ||" +		

			"(execution (* com.welbenex.ecs.exec.Variable.mask*(..))) ||" +
			"(execution (* com.welbenex.ecs.exec.Variable.move*(..))) ||" +
			"(execution (* com.welbenex.ecs.exec.Variable.setAddress*(..))) ||" +
			"(execution (* com.welbenex.ecs.exec.Variable.setChar(..))) ||" +
			"(execution (* com.welbenex.ecs.exec.Variable.setDataPointer(..))) ||" +
			"(execution (* com.welbenex.ecs.exec.Variable.setAddressNull(..))) ||" +
			"(execution (* com.welbenex.ecs.exec.Variable.setString(..))) ||" +
			"(execution (* com.welbenex.ecs.exec.Variable.string*(..))) ||" +
			"(execution (* com.welbenex.ecs.exec.Variable.subPointer(..))) ||" +		
			"(execution (* com.welbenex.ecs.exec.Variable.toLowerCase(..))) ||" +		
			"(execution (* com.welbenex.ecs.exec.Variable.toUpperCase(..))) ||" +		

			"(execution (* com.welbenex.ecs.exec.Numeric.add(..))) ||" +
			"(execution (* com.welbenex.ecs.exec.Numeric.addRounded(..))) ||" +
			"(execution (* com.welbenex.ecs.exec.Numeric.div(..))) ||" +
			"(execution (* com.welbenex.ecs.exec.Numeric.divRounded(..))) ||" +
			"(execution (* com.welbenex.ecs.exec.Numeric.mod(..))) ||" +
			"(execution (* com.welbenex.ecs.exec.Numeric.mul(..))) ||" +
			"(execution (* com.welbenex.ecs.exec.Numeric.mulRounded(..))) ||" +
			"(execution (* com.welbenex.ecs.exec.Numeric.pow(..))) ||" +
			"(execution (* com.welbenex.ecs.exec.Numeric.powRounded(..))) ||" +
			"(execution (* com.welbenex.ecs.exec.Numeric.rem(..))) ||" +
			"(execution (* com.welbenex.ecs.exec.Numeric.sub(..))) ||" +
			"(execution (* com.welbenex.ecs.exec.Numeric.subRounded(..))) ||" +

			"(execution (* com.welbenex.ecs.exec.BignumType.idiv(..))) ||" +
			"(execution (* com.welbenex.ecs.exec.Comp1.idiv(..))) ||" +
			"(execution (* com.welbenex.ecs.exec.Comp2.idiv(..))) ||" +

			"(execution (* com.welbenex.ecs.exec.DataPointer.setPointerNull(..))) ||" +
			"(execution (* com.welbenex.ecs.exec.DataPointer.setPointer*(..))) " +
			") && target(callee)")
	void modifyMethods(Variable callee) {
	} 

	@Before("modifyMethods(callee)")
	public void adviceBefore(Variable callee){
		// For example, move calling setString raises the count to 1 and then to 2.
		++nestedCntr;
	}
	
	@AfterThrowing("modifyMethods(callee)")
	public void adviceAfterThrowing(Variable callee){
		// Without this decrement a thrown exception would leave the count above zero, and every
		// later check would be skipped.
		--nestedCntr;
	}
	
	@AfterReturning("modifyMethods(callee)")
	public void adviceAfterReturning(Variable callee){
		--nestedCntr;
		// Tracing move into setString: setString returns and the count drops to 1, so nothing is
		// checked; move returns and it drops to 0, so the check runs once. While the fired flag is
		// set, no check is made.
		if (DataWatchPoint.watchBreakEventFired || nestedCntr > 0) {
			return;
		}
		// Only the outermost receiver is checked, so a variable changed solely inside a nested
		// call on another variable is not tested here.
		if (DataWatchPoint.checkForWatchpointBreaks(callee)) {
			// The flag and the name are set before firing, so the event's handlers can read both.
			DataWatchPoint.watchBreakEventFired = true;
			DataWatchPoint.currentWatchpointBreak = callee.getQualifiedName();
			DataWatchPoint.fireWatchBreakEvent();
		}

	}
	

	/**
	 * Matches only the call overload with exactly this parameter list.
	 */
	@Pointcut("(" +
			"(execution (* com.welbenex.ecs.exec.Context.call(String, String, int " +
			", String[][], com.welbenex.ecs.exec.parameterList, Object))) " +
			") && target(callee)")
	void contextCall(Context callee) {
	} 

	@Before("contextCall(callee)")
	public void beforeContextCall(Context callee){
		callee.storeWatchPointInfo();
	}

	@AfterReturning("contextCall(callee)")
	public void afterContextCall(Context callee){
		// This runs only on a normal return; when call throws, no advice restores the stored
		// information.
		callee.restoreWatchPointInfo();
	}
}
