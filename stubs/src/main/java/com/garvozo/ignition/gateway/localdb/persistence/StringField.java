// Stand-in for the gateway host: a String field of a persistent record, with Wicket validators run on save.
package com.garvozo.ignition.gateway.localdb.persistence;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.wicket.validation.INullAcceptingValidator;
import org.apache.wicket.validation.IValidationError;
import org.apache.wicket.validation.IValidator;
import org.apache.wicket.validation.Validatable;
import org.apache.wicket.validation.ValidationError;

import simpleorm.dataset.SFieldFlags;

public class StringField extends FieldMeta<String> {
    private final List<IValidator<String>> validators = new CopyOnWriteArrayList<>();

    public StringField(RecordMeta<?> meta, String name, SFieldFlags... flags) {
        super(meta, name, flags);
    }

    public StringField addValidator(IValidator<String> validator) {
        validators.add(validator);
        return this;
    }

    @Override
    String columnType() {
        return "TEXT";
    }

    @Override
    String coerce(Object value) {
        return value == null ? null : value.toString();
    }

    /** As a Wicket form does: null values reach only null-accepting validators; the first failing validator ends the run. */
    @Override
    void validate(String value, List<String> errors) {
        int before = errors.size();
        super.validate(value, errors);
        if (errors.size() > before) {
            return;
        }
        Validatable<String> validatable = new Validatable<>(value);
        for (IValidator<String> validator : validators) {
            if (value != null || validator instanceof INullAcceptingValidator) {
                validator.validate(validatable);
            }
            if (!validatable.isValid()) {
                break;
            }
        }
        for (IValidationError error : validatable.getErrors()) {
            errors.add(messageOf(error));
        }
    }

    // There is no resource bundle here: the error's own message, else its first key.
    private static String messageOf(IValidationError error) {
        Serializable message = error.getErrorMessage((key, vars) -> null);
        if (message != null && !message.toString().isEmpty()) {
            return message.toString();
        }
        if (error instanceof ValidationError ve && ve.getKeys() != null && !ve.getKeys().isEmpty()) {
            return ve.getKeys().get(0);
        }
        return String.valueOf(error);
    }
}
