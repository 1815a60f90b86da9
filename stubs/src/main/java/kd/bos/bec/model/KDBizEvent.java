// Stand-in for the platform's business event delivered to event plugins.
package kd.bos.bec.model;

public class KDBizEvent {
}
