/*
 * One NBT test with a path, an operator and a comparison value; null parts become blank or EXISTS.
 * needsValue is false for the two existence operators, which ignore the value.
 */
package com.mivinor.inner_voice.api;

public record NbtCondition(String path, Operator operator, String value) {
    public NbtCondition {
        path = path == null ? "" : path.trim();
        operator = operator == null ? Operator.EXISTS : operator;
        value = value == null ? "" : value.trim();
    }

    public boolean needsValue() { return operator != Operator.EXISTS && operator != Operator.NOT_EXISTS; }

    public enum Operator { EXISTS, NOT_EXISTS, EQUALS, NOT_EQUALS, CONTAINS, GREATER_THAN, LESS_THAN }
}
