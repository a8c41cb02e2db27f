/* Stand-in for the Cosmic platform enum kd.bos.entity.validate.ErrorLevel (not the real platform). */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Info, Warning, Error, FatalError
}
