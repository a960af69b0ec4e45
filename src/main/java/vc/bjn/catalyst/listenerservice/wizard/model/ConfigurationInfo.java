package vc.bjn.catalyst.listenerservice.wizard.model;

/**
 * The configuration that setup works on; the running service holds one and reads nothing of it.
 */
public class ConfigurationInfo {
}
