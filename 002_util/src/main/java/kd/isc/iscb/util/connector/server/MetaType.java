package kd.isc.iscb.util.connector.server;

/**
 * The kinds of metadata that a connector server describes.
 */
public enum MetaType {

    TABLE, ENTITY, SERVICE, STRUCT, QUEUE
}
