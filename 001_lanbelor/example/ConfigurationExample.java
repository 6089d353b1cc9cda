/*
 * Builds a PIX manager configuration with two identity domains, a memory lock strategy, a lock
 * identifier extractor and retry settings, then groups it into a PDQ supplier configuration. Every
 * value is then read back only through the PDQSupplierConfiguration and PIXManagerConfiguration
 * interfaces and printed, so the output shows what readers of those interfaces see for settings
 * made through the holders' setters.
 */
import com.lanbelor.hl7v3.interfaces.configuration.IdentityDomain;
import com.lanbelor.hl7v3.interfaces.configuration.LockIdentifierStrategy;
import com.lanbelor.hl7v3.interfaces.configuration.PDQSupplierConfiguration;
import com.lanbelor.hl7v3.interfaces.configuration.PIXManagerConfiguration;
import com.lanbelor.hl7v3.interfaces.configuration.holder.PDQSupplierConfigurationHolder;
import com.lanbelor.hl7v3.interfaces.configuration.holder.PIXManagerConfigurationHolder;
import com.lanbelor.hl7v3.ws.common.II;

import java.util.Arrays;

/**
 * Fills a PIX manager configuration, groups it into a PDQ supplier configuration and prints what
 * the two interfaces return.
 */
public class ConfigurationExample {

	public static void main(String[] args) {
		IdentityDomain hospital = new IdentityDomain();
		hospital.setDomainID("1.2.40.0.34.99.1");
		IdentityDomain laboratory = new IdentityDomain();
		laboratory.setDomainID("1.2.40.0.34.99.2");

		PIXManagerConfigurationHolder pixHolder = new PIXManagerConfigurationHolder();
		// The list order is hospital then laboratory; the holder test expects
		// getIdentitySourceDomains to give the domain IDs in that same order.
		pixHolder.setIdentitySources(Arrays.asList(hospital, laboratory));
		pixHolder.setLockIdentifierStrategy(LockIdentifierStrategy.MEMORY);
		pixHolder.setLockIdentifierExtractor((message, log) -> new II());
		pixHolder.setConcurrentRetriesNumber(3);
		pixHolder.setConcurrentRetriesSleepTime(250);

		PDQSupplierConfigurationHolder pdqHolder = new PDQSupplierConfigurationHolder();
		pdqHolder.setMaxQuantity(100);
		pdqHolder.setUseInternalPIX(true);
		pdqHolder.setGroupedPIXManager(Arrays.asList(pixHolder));

		// From here on the holder is used only through its interface, which compiles because the
		// holder implements PDQSupplierConfiguration.
		PDQSupplierConfiguration pdq = pdqHolder;
		System.out.println("PDQ supplier: maxQuantity=" + pdq.getMaxQuantity() + ", useInternalPIX=" + pdq.useInternalPIX()
				+ ", grouped PIX managers=" + pdq.getGroupedPIXManager().size());
		for (PIXManagerConfiguration pix : pdq.getGroupedPIXManager()) {
			System.out.println("PIX manager: identity source domains=" + pix.getIdentitySourceDomains());
			System.out.println("PIX manager: lock identifier strategy=" + pix.getLockIdentifierStrategy()
					+ ", extractor set=" + (pix.getLockIdentifierExtractor() != null)
					+ ", extracted=" + pix.getLockIdentifierExtractor().apply(null, null).getClass().getSimpleName());
			System.out.println("PIX manager: concurrent retries=" + pix.getConcurrentRetriesNumber()
					+ ", sleep time=" + pix.getConcurrentRetriesSleepTime());
		}
	}
}
