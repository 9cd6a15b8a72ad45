/*
 * Pairs a source class with message text; Lombok generates accessors, equals, hashCode and
 * toString from both fields.
 */
package com.teltetec.digipenkit;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class DigipenKitLogMessage {

    @Getter @Setter private Class source;
    @Getter @Setter private String message;

    public DigipenKitLogMessage(Class source, String message){
        this.source = source;
        this.message = message;
    }
}
