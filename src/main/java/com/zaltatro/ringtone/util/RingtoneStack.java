/*
 * Holds ringtones waiting to be downloaded in a lazily created, process-wide LIFO stack. push
 * ignores null, and pop takes the most recently pushed entry.
 */
package com.zaltatro.ringtone.util;

import com.zaltatro.common.module.ringtone.model.Ringtone;

import java.util.Stack;

public class RingtoneStack {

	private Stack<Ringtone> stack;
	private static RingtoneStack instance;
	
	private RingtoneStack(){
		if(stack == null){
			stack = new Stack<Ringtone>();
		}
	}
	
	public static RingtoneStack getInstance(){
		if(instance == null){
			instance = new RingtoneStack();
		}
		
		return instance;
	}
	
	public boolean isEmpty(){
		return stack.isEmpty();
	}
	
	public void clear(){
		if(stack != null){
			stack.clear();
		}
	}
	
	public Ringtone pop(){
		// lastElement throws NoSuchElementException on an empty stack, so callers check isEmpty
		// first, as downloadPending does.
		Ringtone ringtone = stack.lastElement();
		if(ringtone != null){
			stack.remove(stack.size() - 1);
		}
		
		return ringtone;
	}
	
	public void push(Ringtone ringtone){
		if(stack == null){
			stack = new Stack<Ringtone>();
		}
		// Null is dropped here, so pop never returns null.
		if(ringtone != null){
			stack.add(ringtone);
		}
	}
}
