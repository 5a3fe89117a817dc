package dttvfields;

/**
 * Modulations of a modulator feature.
 */
public enum ModulationE {
	QPSK, QAM16, QAM64, QAM256
}
