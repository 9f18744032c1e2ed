/*
 * Runtime exception that carries a message about an invalid sprite.
 */
package quicktime.app.anim;

import quicktime.QTRuntimeException;

/**
 * Invalid sprite exception
 */
public class SpriteInvalidException extends QTRuntimeException {

    public SpriteInvalidException(String msg) {
	super(msg);
    }
}
