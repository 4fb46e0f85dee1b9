package org.renvivel.phase3.validator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Finds products whose provenance leads back to themselves, directly or through other products.
 */
public class DependencyCheck {

	private final static Logger logger = Logger.getLogger(DependencyCheck.class);

	/**
	 * Remove the <code>components</code> from the components depending on any of them.
	 * If after removing the <code>components</code>, the list of dependencies is empty, 
	 * the product is removed from the map <code>possibleLoops</code>.
	 * 
	 *  @return <code>true</code> if at least one product has been removed 
	 *          from the <code>possibleLoops</code>.
	 *          
	 */
	private boolean removeElements(Map<String, Set<String>> possibleLoops,
			Set<String> components) {
		boolean productRemoved = false;
		final Iterator<Map.Entry<String,Set<String>>> it = possibleLoops.entrySet().iterator();
		while(it.hasNext()){
			final Map.Entry<String,Set<String>> entry = it.next();
			final Set<String> value = entry.getValue();
			if(value != null){
				value.removeAll(components);
				if(value.isEmpty()){
					logger.debug("Removing from possible loops the product "+entry.getKey() + " because it does not have any dependency left.");
					productRemoved = true;
					it.remove();
				}	
			}		
		}
		return productRemoved;
	}


	/**
	 * Returns the set of elements that have a circular definition. 
	 */
	public Set<String> findLoops(Map<String, Set<String>> provenanceMap){
		logger.debug("Looking for circular definition.");
		// Works on copies so the caller's map and sets stay unchanged. A null component set throws
		// NullPointerException here.
		final Map<String, Set<String>> loopMap = new HashMap<>();
		final Set<String> components = new HashSet<>();
		for (Map.Entry<String, Set<String>> entry : provenanceMap.entrySet()){
			final Set<String> loopMapComponents = new HashSet<>();		
			final Set<String> prodComponents = entry.getValue();
			loopMapComponents.addAll(prodComponents);
			components.addAll(prodComponents);
			loopMap.put(entry.getKey(), loopMapComponents);
		}
		//Removing unneeded components until there are no more components to remove
		//or if there are no more elements.
		boolean removed = true;
		// keySet is a live view: products dropped by removeElements stop counting as products, so
		// in the next pass they become removable components.
		final Set<String> products = loopMap.keySet();
		// Each pass strips components that are not products, that is, resolved leaves. This stops
		// when a pass removes nothing. For okMap, a1 and e1 go first, then a2 and e2, then b1 and
		// c, then b2, and s empties last.
		while(removed){
			removed = false;
			//The full list of components to remove.
			final Set<String> toRemove = new HashSet<>();
			//Looking for components that are not products (ie does not have
			//a provenance list.
			final Iterator<String> itComponents = components.iterator();
			while(itComponents.hasNext()){
				final String s = itComponents.next();
				if(!products.contains(s)){
					logger.debug(s + " does not depend on any components therefore " +
					"does not have a circular definition.");
					removed = true;
					itComponents.remove();
					toRemove.add(s);
				}
			}
			//Remove the components actually from the map of loops.
			//removeElements() returns true if at least one product has been removed
			//from the list of possible loops.
			if(removeElements(loopMap, toRemove)){
				removed = true;
			}
		}
		if(loopMap.keySet().size() > 0){
			logger.error("Found at least one circular dependency.");
		}else{
			logger.debug("No circular dependency found.");
		}
		// Products that only depend on a cycle are returned as well. In nokMap, s and e1 form the
		// cycle, yet b1, b2, c and e2 are returned too. The set is a view of the internal copy.
		return loopMap.keySet();
	}
	
	/**
	 * Demo run over one acyclic and one cyclic provenance map.
	 */
	public static void main(String[] args){
		ValidationUtil.configureLog4j();
		//a1 has no provenance therefore it can be eliminated for the possible loops
		logger.trace("");
		final DependencyCheck check = new DependencyCheck();
		Map<String, Set<String>> okMap = new HashMap<>();
		okMap.put("s", new HashSet<>(Arrays.asList("a1","a2","b1","b2","c","e1","e2")));
		okMap.put("b2", new HashSet<>(Arrays.asList("a2","b1","e2")));
		okMap.put("a2", new HashSet<>(Arrays.asList("a1")));
		okMap.put("c", new HashSet<>(Arrays.asList("a1","e2")));
		okMap.put("e2", new HashSet<>(Arrays.asList("e1")));
		okMap.put("b1", new HashSet<>(Arrays.asList("a1", "a2", "e1")));
		Set<String> loops = check.findLoops(okMap);
		System.out.println("Loops in OkMap (should be empty): "+ Arrays.toString(loops.toArray()));
		
		Map<String, Set<String>> nokMap = new HashMap<>();
		nokMap.put("s", new HashSet<>(Arrays.asList("a1","a2","b1","b2","c","e1","e2")));
		nokMap.put("b2", new HashSet<>(Arrays.asList("a2","b1","e2")));
		nokMap.put("a2", new HashSet<>(Arrays.asList("a1")));
		nokMap.put("c", new HashSet<>(Arrays.asList("a1","a2","e2")));
		nokMap.put("e2", new HashSet<>(Arrays.asList("e1")));
		nokMap.put("b1", new HashSet<>(Arrays.asList("a1", "a2", "e1")));
		nokMap.put("e1", new HashSet<>(Arrays.asList("s")));
		loops = check.findLoops(nokMap);
		System.out.println("Loops in NOkMap (should be 1 loop): "+ Arrays.toString(loops.toArray()));
	}
	
}
