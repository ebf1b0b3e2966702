// Stand-in for Fabric Loader's Mixin logger: Mixin's messages go to slf4j.
package net.fabricmc.loader.impl.launch.knot;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;

final class MixinLogger extends LoggerAdapterAbstract {
	private final Logger logger;

	MixinLogger(String name) {
		super(name);
		this.logger = LoggerFactory.getLogger(name);
	}

	@Override
	public String getType() {
		return "slf4j";
	}

	@Override
	public void catching(Level level, Throwable t) {
		log(level, "Catching " + t, t);
	}

	@Override
	public void log(Level level, String message, Object... params) {
		// Below ERROR a trailing exception is named in the message already; its stack trace is left out.
		if (level != Level.ERROR && level != Level.FATAL && params.length > 0 && params[params.length - 1] instanceof Throwable)
			params = Arrays.copyOf(params, params.length - 1);
		switch (level) {
			case FATAL, ERROR -> logger.error(message, params);
			case WARN -> logger.warn(message, params);
			case INFO -> logger.info(message, params);
			case DEBUG -> logger.debug(message, params);
			case TRACE -> logger.trace(message, params);
		}
	}

	@Override
	public void log(Level level, String message, Throwable t) {
		log(level, message, new Object[] {t});
	}

	@Override
	public <T extends Throwable> T throwing(T t) {
		log(Level.WARN, "Throwing " + t, t);
		return t;
	}
}
