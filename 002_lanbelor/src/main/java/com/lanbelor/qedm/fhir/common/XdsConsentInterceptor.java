/*
 * Filters outgoing R4 search bundles through a consent repository. For each Provenance entry, a
 * DocumentReference with the same id part is read through the client configured under MHD_CONSENT;
 * when that read yields nothing, the Provenance's target entries and the Provenance are removed
 * and one informational OperationOutcome marks the bundle. outgoingResponse drives the flow,
 * getMhdFhirClient builds a client for each read, findProvFromList locates the Provenance, and
 * addOperationOutcome appends the marker. Reads are queued on a MultiRunnableContainer, but the
 * loop waits after each add, so each id is finished before the next starts. Responses that are not
 * R4 bundles, or arrive when no active client is configured, pass through unchanged.
 */
package com.lanbelor.qedm.fhir.common;

import ca.uhn.fhir.context.FhirVersionEnum;
import ca.uhn.fhir.rest.api.server.RequestDetails;
import ca.uhn.fhir.rest.client.api.IGenericClient;
import ca.uhn.fhir.rest.server.exceptions.InternalErrorException;
import ca.uhn.fhir.rest.server.exceptions.ResourceNotFoundException;
import ca.uhn.fhir.rest.server.interceptor.InterceptorAdapter;
import ca.uhn.fhir.rest.server.servlet.ServletRequestDetails;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoWSSE;
import com.lanbelor.fhir.client.FhirClient;
import com.lanbelor.fhir.client.interaction.FhirReadInteraction;
import com.lanbelor.fhir.creator.r4.OperationOutcomeCreator;
import com.lanbelor.generalpurpose.utils.thread.BaseMultiRunnable;
import com.lanbelor.generalpurpose.utils.thread.MultiRunnableContainer;
import com.lanbelor.qedm.FHIRResponderServiceCfg;
import com.lanbelor.susi.http.hapi.SusiUtil;
import com.lanbelor.susi.security.saml.WrappedSAMLAssertion;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLException;
import com.lanbelor.translog.log.obj.STLLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.hl7.fhir.instance.model.api.IBaseBundle;
import org.hl7.fhir.instance.model.api.IBaseResource;
import org.hl7.fhir.r4.model.Bundle;
import org.hl7.fhir.r4.model.DocumentReference;
import org.hl7.fhir.r4.model.OperationOutcome;
import org.hl7.fhir.r4.model.Provenance;
import org.hl7.fhir.r4.model.Reference;
import org.w3c.dom.Element;

public class XdsConsentInterceptor extends InterceptorAdapter 
{
    /**
     * Serves both as the key of the FhirClient looked up in the configuration and as the name of
     * the thread container and log part.
     */
    private static final String MHD_CONSENT = "MHD_CONSENT";
    
	@Override
	public boolean outgoingResponse(RequestDetails theRequestDetails, IBaseResource theResponseObject) 
	{
	    ServletRequestDetails details = (ServletRequestDetails) theRequestDetails;
	    // Locals, not fields: the one registered instance serves concurrent requests
	    STL stl = SusiUtil.getSTL("FHIR_QEDm", details.getServletRequest());
	    FHIRResponderServiceCfg cfg = (FHIRResponderServiceCfg) SusiUtil.getServiceCfg(details.getServletRequest());
	    FhirClient fhirMhdClient = null;
	    
	    try 
	    {
    	    // A failed lookup only logs a warning and leaves the client null, so the response is
    	    // then passed on unfiltered.
    	    fhirMhdClient = cfg.filter().resource(MHD_CONSENT);
	    } 
	    catch (Exception e) 
	    {
            stl.warn("MHD Consent is not active - please add a FhirClient "+MHD_CONSENT);
        }
	    
	    if (fhirMhdClient != null && fhirMhdClient.isActive()) 
        {
	        // The container is limited to the configured thread count and runs on the configured
	        // shared pool.
	        MultiRunnableContainer <Object, Object> threadContainer = new MultiRunnableContainer<>(MHD_CONSENT, cfg.getMaxThreads(), stl, cfg.getThreadPool().getPool());
	        // This request's log and client for the consent reads, in which stl names the thread's own log
	        STL requestStl = stl;
	        // fhirMhdClient is assigned twice, so it is not effectively final and cannot be
	        // captured by the anonymous runnable; this copy can.
	        FhirClient mhdClient = fhirMhdClient;
	        
    		try
    		{
    			// Paired with stopActPart in the finally block, so the part is closed even when
    			// the check fails.
    			stl.startPart(this.getClass(), MHD_CONSENT);
    			
    			if(theResponseObject instanceof IBaseBundle) 
    			{
    			    IBaseBundle iBaseBundle = (IBaseBundle) theResponseObject;
    	            
    	            // Only R4 bundles can be cast to the r4 Bundle model used below; other FHIR
    	            // versions are returned untouched.
    	            if(iBaseBundle.getStructureFhirVersionEnum().equals(FhirVersionEnum.R4)) 
    	            {
    	                Bundle bundle = (Bundle) iBaseBundle;
    	                
    	                List<String> provResourceIdList = new ArrayList<String>();
    	                
    	                // Find all prov resources and put them in a list
    	    	    	for (Bundle.BundleEntryComponent bundleEntryComponenet : bundle.getEntry()) 
    	                {
    	    	    	    if(bundleEntryComponenet.getResource() instanceof Provenance) 
    	    	    	    {
    	    	    	        Provenance provenance = (Provenance) bundleEntryComponenet.getResource();
    	    	    	        stl.debug("Found Provenance with id = "+provenance.getIdElement().getIdPart());
    	    	    	        // Ids are collected first so that entries are removed only after
    	    	    	        // this loop has finished iterating the bundle's entry list.
    	    	    	        provResourceIdList.add(provenance.getIdElement().getIdPart());
    	                    }
    	                }
    	    	    	
    	    	    	if(!provResourceIdList.isEmpty()) 
    	    	    	{
    	    	    	    // The counter starts at 1 and names each runnable, its log and its
    	    	    	    // error labels, e.g. "1_error".
    	    	    	    int threadId = 1;
    	    	    	    stl.debug("Checking ProvenanceList of size = "+provResourceIdList.size());
        	    	    	for (String id : provResourceIdList) 
        	    	    	{
        	    	    	    stl.debug("Creating thread for id = "+id);
        	    	    	    String threadName = Integer.toString(threadId);
        	    	    	    // Each runnable gets its own log, which is committed in the
        	    	    	    // runnable's finally block.
        	    	    	    STL stlThread = stl.stlForThread(MHD_CONSENT, threadName);
        	    	    	    
        	    	    	    threadContainer.add(new BaseMultiRunnable<Object,Object>(threadName, null, stlThread) 
        	    	            {
        	    	                public Object exec(Object notUsed) throws Throwable 
        	    	                {
        	    	                    try 
        	    	                    {
        	    	                        DocumentReference ret = null;
        	    	                        try 
        	    	                        {
        	    	                            // The DocumentReference is read with the
        	    	                            // Provenance's own id part. Both catch branches log
        	    	                            // on the request log and leave ret null, so a failed
        	    	                            // read is treated the same as a missing document.
        	    	                            ret = FhirReadInteraction.readById(getMhdFhirClient(details, cfg, mhdClient, requestStl), DocumentReference.class, id);
        	    	                        } catch (ResourceNotFoundException e) {
        	    	                            requestStl.addException(STLLevel.ERROR, new STLException(e, threadName+"_error"));
        	    	                        } catch (Exception e) {
        	    	                            requestStl.addException(STLLevel.ERROR, new STLException(e, threadName+"_error"));
        	    	                        }
        	    	                        
        	    	                        // Not readable from the consent repository: drop the provenance and its targets
            	    	                    if(ret == null) 
            	    	                    {
    	    	                            Provenance provenance = findProvFromList(bundle, id);
    	            	    	    	    	for(Reference reference : provenance.getTarget()) 
    	            	    	    	    	{
    	            	    	    	    	    String idToRemove = reference.getReferenceElement().getIdPart();
    	            	    	    	    	    
    	            	    	    	    	    // Entries are matched by id part alone, whatever
    	            	    	    	    	    // their resource type. Example: a target
    	            	    	    	    	    // "Observation/o1" removes every entry whose id part
    	            	    	    	    	    // is "o1".
    	            	    	    	    	    boolean hasRemoved = bundle.getEntry().removeIf(entry -> entry.getResource().getIdElement().getIdPart().equals(idToRemove));
    	            	    	    	    	    if(hasRemoved) 
    	            	    	    	    	    {
    	            	    	    	    	        // The Provenance is removed only when at least one
    	            	    	    	    	        // of its targets was; on later targets this removal
    	            	    	    	    	        // finds nothing.
    	            	    	    	    	        bundle.getEntry().removeIf(entry -> entry.getResource().getIdElement().getIdPart().equals(id));
    	            	    	    	    	        // At most one OperationOutcome is added, however
    	            	    	    	    	        // many Provenances are filtered out.
    	            	    	    	    	        if(!bundle.getEntry().stream().filter(entry -> entry.getResource() instanceof OperationOutcome).findAny().isPresent()) 
    	            	    	    	    	        {
        	    	                                    addOperationOutcome(bundle, requestStl);
    	            	    	    	    	        }
    	            	    	    	    	    }
    	            	    	    	    	}
            	    	                    }
        	    	                    } 
        	    	                    catch (Exception e) 
        	    	                    {
        	    	                        requestStl.addException(STLLevel.ERROR, new STLException(e, threadName+"_error"));
        	    	                        // Errors outside the read are logged and end this
        	    	                        // runnable with false instead of propagating.
        	    	                        return false;
        	    	                    } finally {
        	    	                        stlThread.commit();
        	    	                    }
        	    	                    
        	    	                    return true;
        	    	                }
        	    	            });
        	    	    	    
        	    	    	    try {
                                    // Waiting after every add means each read and removal finishes
                                    // before the next id is queued. A Throwable is wrapped in
                                    // RuntimeException, which the outer catch turns into
                                    // InternalErrorException.
                                    threadContainer.waitForAll();
                                    threadId++;
                                } catch (Throwable e) {
                                    throw new RuntimeException(e);
                                }
        	    	    	}
    	    	    	}

    	    	    	// The total is set to the entries that remain, including any added marker.
    	    	    	// Example: 5 entries, one Provenance and one target removed, plus the
    	    	    	// OperationOutcome, gives 4.
    	    	    	bundle.setTotal(bundle.getEntry().size());
    	            }
    			}
    	    } 
    		catch(Exception e)
    		{
    	        stl.error("Consent check failed", e);
    	        // Any failure in filtering fails the whole response as a server error instead of
    	        // returning an unfiltered bundle.
    	        throw new InternalErrorException("Consent check failed", e);
    	    } 
    		finally
    		{
    			stl.stopActPart();
    		}
	    }
	    else 
        {
            stl.info("No consent workflow configured, please configure a FhirClient with key "+MHD_CONSENT);
        }
		
	    return true;
	}
	
	/**
	 * Returns the first Provenance whose id part equals id, or null when none matches.
	 */
	private Provenance findProvFromList(Bundle bundle, String id) 
	{
	    Bundle.BundleEntryComponent ret = bundle.getEntry().stream()
            .filter(entry -> entry.getResource() instanceof Provenance)
            .filter(entry -> ((Provenance) entry.getResource()).getIdElement().getIdPart().equals(id))
            .findFirst()
            .orElse(null);
	    
	    if(ret != null) 
	    {
	        return (Provenance) ret.getResource();
	    }
	    
	    return null;
	}
	
	/**
	 * A fresh client is created for each read. The bearer token is registered before the custom
	 * interceptor.
	 */
	private IGenericClient getMhdFhirClient(ServletRequestDetails details, FHIRResponderServiceCfg cfg, FhirClient fhirMhdClient, STL stl) throws Exception 
	{
	    IGenericClient iClient = fhirMhdClient.createClient();
        
        if (cfg.isAssertionRequired())  
        {
            // The assertion is expected as an Element array in the request attribute "TOKEN", and
            // only its first element is used.
            Element[] assertionElement = (Element[]) details.getAttribute("TOKEN");
            
            // A missing or empty array fails with an SException when assertions are required.
            if (assertionElement == null || assertionElement.length < 1) {
                throw new SException(SExceptionInfoWSSE.AssertionElementIsNull, "Assertion is required, but element is null!", MHD_CONSENT);
            }
                
            String token = null;
            WrappedSAMLAssertion wrappedSAMLAssertion = null;
            try 
            {
                wrappedSAMLAssertion = new WrappedSAMLAssertion(assertionElement[0], stl);
                token = wrappedSAMLAssertion.assertionB64();
            } 
            catch (SException e) 
            {
                stl.error("Unable to convert assertion Element to base64 assertion!", e);
                throw e;
            }

            // The base64 assertion is sent as a bearer token labelled "IHE-SAML".
            iClient = fhirMhdClient.registerBearerTokenAuthInterceptop(iClient, token, "IHE-SAML");
        }
        
        iClient = fhirMhdClient.registerCustomClientInterceptor(iClient, MHD_CONSENT, stl);
        
        return iClient;
	}
	
	private void addOperationOutcome(Bundle bundle, STL stl) 
	{
	    stl.info("adding operation outcome");
        // Mark the bundle as filtered by the consent workflow
        
        Bundle.BundleEntryComponent bundleEntryComponent = new Bundle.BundleEntryComponent();
        OperationOutcomeCreator oo = new OperationOutcomeCreator();
        // The outcome id is the log's context id, or a random UUID when there is none.
        oo.setId(stl.contextID() != null ? stl.contextID() : UUID.randomUUID().toString());
        // Severity INFORMATION with issue type FORBIDDEN, using that type's code, system and
        // definition for the issue details.
        oo.addIssue(OperationOutcome.IssueSeverity.INFORMATION, OperationOutcome.IssueType.FORBIDDEN, OperationOutcome.IssueType.FORBIDDEN.toCode(), OperationOutcome.IssueType.FORBIDDEN.getSystem(), OperationOutcome.IssueType.FORBIDDEN.getDefinition());
        bundleEntryComponent.setResource(oo.getResource());
        bundle.addEntry(bundleEntryComponent);
	}
}
