// Stand-in for the kd.bos host platform's message levels.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error, Warning
}
