package com.obtetra.acc_mobile;

/**
 * Empty marker class for the data binding code generation.
 */
public class DataBindingTriggerClass {
}
