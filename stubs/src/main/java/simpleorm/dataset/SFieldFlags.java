// Stand-in for the gateway host: flags of a persistent record field.
package simpleorm.dataset;

public enum SFieldFlags {
    SPRIMARY_KEY, SMANDATORY, SDESCRIPTIVE
}
