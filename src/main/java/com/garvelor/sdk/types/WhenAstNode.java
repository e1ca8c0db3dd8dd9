/*
 * Describes a condition tree that Jackson builds by reading an "op" property and choosing the
 * matching record. And and Or hold lists of child nodes and Not wraps one child, so trees nest to
 * any depth. The comparison records pair a path with one value, In pairs a path with a list of
 * values, and Exists carries only a path.
 */
package com.garvelor.sdk.types;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

/**
 * AST node for conditional expressions, discriminated by the "op" property.
 */
@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    property = "op"
)
@JsonSubTypes({
    // The op names map one to one onto records; "neq" and "ne" select two separate records with
    // the same fields.
    @JsonSubTypes.Type(value = WhenAstNode.And.class, name = "and"),
    @JsonSubTypes.Type(value = WhenAstNode.Or.class, name = "or"),
    @JsonSubTypes.Type(value = WhenAstNode.Not.class, name = "not"),
    @JsonSubTypes.Type(value = WhenAstNode.Eq.class, name = "eq"),
    @JsonSubTypes.Type(value = WhenAstNode.Neq.class, name = "neq"),
    @JsonSubTypes.Type(value = WhenAstNode.Ne.class, name = "ne"),
    @JsonSubTypes.Type(value = WhenAstNode.Gt.class, name = "gt"),
    @JsonSubTypes.Type(value = WhenAstNode.Gte.class, name = "gte"),
    @JsonSubTypes.Type(value = WhenAstNode.Lt.class, name = "lt"),
    @JsonSubTypes.Type(value = WhenAstNode.Lte.class, name = "lte"),
    @JsonSubTypes.Type(value = WhenAstNode.In.class, name = "in"),
    @JsonSubTypes.Type(value = WhenAstNode.Exists.class, name = "exists")
})
public sealed interface WhenAstNode permits
    WhenAstNode.And,
    WhenAstNode.Or,
    WhenAstNode.Not,
    WhenAstNode.Eq,
    WhenAstNode.Neq,
    WhenAstNode.Ne,
    WhenAstNode.Gt,
    WhenAstNode.Gte,
    WhenAstNode.Lt,
    WhenAstNode.Lte,
    WhenAstNode.In,
    WhenAstNode.Exists {

    // Children are themselves WhenAstNode values, so each entry is read with the same "op"
    // dispatch recursively.
    record And(List<WhenAstNode> conditions) implements WhenAstNode {}
    record Or(List<WhenAstNode> conditions) implements WhenAstNode {}
    record Not(WhenAstNode condition) implements WhenAstNode {}

    // value is declared as Object, so Jackson fills it with whatever JSON type appears: a string,
    // a number, a boolean, a map or a list.
    record Eq(String path, Object value) implements WhenAstNode {}
    record Neq(String path, Object value) implements WhenAstNode {}
    record Ne(String path, Object value) implements WhenAstNode {}
    record Gt(String path, Object value) implements WhenAstNode {}
    record Gte(String path, Object value) implements WhenAstNode {}
    record Lt(String path, Object value) implements WhenAstNode {}
    record Lte(String path, Object value) implements WhenAstNode {}

    // Each element of values is likewise an untyped Object read from JSON.
    record In(String path, List<Object> values) implements WhenAstNode {}
    record Exists(String path) implements WhenAstNode {}
}
