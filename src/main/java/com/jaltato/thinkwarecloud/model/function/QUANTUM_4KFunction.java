package com.jaltato.thinkwarecloud.model.function;

/**
 * Same flag set as U1000Function.
 */
public class QUANTUM_4KFunction extends U1000Function {
}
