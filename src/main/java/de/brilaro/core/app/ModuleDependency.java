/*
 * Value object pairing a module coordinate string with a rule saying whether the dependency is
 * optional or obligatory. Equality and hashing cover both fields, so the same coordinate with
 * different rules counts as two dependencies.
 */
package de.brilaro.core.app;

import de.brilaro.core.collections.Collections;

import java.util.HashSet;

/**
 * Describes a dependency to another module.
 */
public class ModuleDependency {
	private String dependsFrom; // e.g. net.sf.json-lib:json-lib:jdk15
	private DependencyRule rule;

	public ModuleDependency(String dependsFrom, DependencyRule rule) {
		super();
		this.dependsFrom = dependsFrom;
		this.rule = rule;
	}

	/**
	 * Without an explicit rule the dependency is OBLIGATORY.
	 */
	public ModuleDependency(String dependsFrom) {
		super();
		this.dependsFrom = dependsFrom;
		this.rule = DependencyRule.OBLIGATORY;
	}

	public String getDependsFrom() {
		return dependsFrom;
	}

	public void setDependsFrom(String dependsFrom) {
		this.dependsFrom = dependsFrom;
	}

	public DependencyRule getRule() {
		return rule;
	}

	public void setRule(DependencyRule rule) {
		this.rule = rule;
	}

	@Override
	public String toString() {
		return "ModuleDependency [dependsFrom=" + dependsFrom + ", rule="
				+ rule + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((dependsFrom == null) ? 0 : dependsFrom.hashCode());
		result = prime * result + ((rule == null) ? 0 : rule.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ModuleDependency other = (ModuleDependency) obj;
		if (dependsFrom == null) {
			if (other.dependsFrom != null)
				return false;
		} else if (!dependsFrom.equals(other.dependsFrom))
			return false;
		if (rule != other.rule)
			return false;
		return true;
	}

	/**
	 * Unions both arrays through a HashSet, so entries equal by coordinate and rule appear once
	 * and the result follows the set's order rather than the inputs' order. For example,
	 * {a:OBLIGATORY} merged with {a:OBLIGATORY, a:OPTIONAL} yields two entries. A null array
	 * throws NullPointerException in its loop.
	 */
	public static ModuleDependency[] merge(ModuleDependency[] one,
			ModuleDependency[] other) {
		HashSet<ModuleDependency> set = new HashSet<>();
		for (ModuleDependency d : one)
			set.add(d);
		for (ModuleDependency d : other)
			set.add(d);
		return Collections.asArray(set, new ModuleDependency[set.size()]);
	}

	/**
	 * Varargs form, letting callers list the second group inline.
	 */
	public static ModuleDependency[] mergeVar(ModuleDependency[] one,
			ModuleDependency... other) {
		return merge(one, other);
	}

	public enum DependencyRule {
		OPTIONAL, OBLIGATORY
	}
}
