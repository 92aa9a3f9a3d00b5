/*
 * Sends named disc requests to the server through the inherited startRequest and turns the XML
 * reply into a MovieInfo. requestDisc and fetchDocument both add the actorlimit and Client
 * parameters, record the command in currentCommand and then start the request. requestDisc passes
 * the inherited response Document to parseMovieInfo, which uses the recorded command to decide
 * whether parseDiscTitle, parsePersonalData or both fill the object. An error reported through the
 * inherited errorText is appended to the caller's StringBuffer and gives a null result.
 */
package dk.alvelor.mymovies2forandroidlib.clientserver;

import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;

import app.movies.model.DisplayDefaults;
import app.movies.model.Edition;
import app.movies.model.Language;
import app.movies.model.MediaProperties;
import app.movies.model.MovieInfo;
import app.movies.model.SortOption;
import app.movies.model.ViewState;
import app.util.AppUtils;
import app.util.DateParser;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DiscDataClient extends ServerRequest {

	/**
	 * Each constant carries the request name sent to the server, and the constant name does not
	 * always match it (CommandLoadDiscTitleById sends LoadDiscTitleByIdPro), so requests are sent
	 * with getWireName rather than name().
	 */
	public enum Command {
		CommandLoadDiscTitleAndPersonalDataById("LoadDiscTitleAndPersonalDataById"),
		CommandLoadDiscTitlePersonalData("LoadDiscTitlePersonalData"),
		CommandLoadSeriesWithPersonalData("LoadSeriesWithPersonalData"),
		CommandGetUserTVSeriesEpisodesWithTitles("GetUserTVSeriesEpisodesWithTitles"),
		CommandLoadSeriesPersonalData("LoadSeriesPersonalData"),
		CommandLoadSeries("LoadSeries"),
		CommandLoadEpisodeWithImage("LoadEpisodeWithImage"),
		CommandLoadEpisodeWithPersonalDataAndImage("LoadEpisodeWithPersonalDataAndImage"),
		CommandLoadEpisodePersonalData("LoadEpisodePersonalData"),
		CommandLoadDiscTitleById("LoadDiscTitleByIdPro"),
		CommandLoadMovieWithPersonalData("LoadMovieWithPersonalData"),
		CommandLoadMovie("LoadMovie"),
		CommandLoadMoviePersonalData("LoadMoviePersonalData"),
		CommandLoadMovieInheritedCover("LoadMovieInheritedCover"),
		CommandLoadBackdrop("SearchBackdrop"),
		CommandSearchSerieBackdrop("SearchSerieBackdrop");
		
		/**
		 * The exact request name passed to startRequest.
		 */
		private final String wireName;

		private Command(String wireName) {
			this.wireName = wireName;
		}

		public String getWireName() {
			return wireName;
		}
	}

	/**
	 * Set by each request and read later by parseMovieInfo to choose which sections to parse, so one
	 * instance should serve one request at a time.
	 */
	private Command currentCommand = null;

	/**
	 * Static and independent of currentCommand: it walks the Person elements under the first
	 * Persons element and returns one SortOption per Person, in document order. Nothing is caught
	 * here, so a malformed Person reaches the caller as an exception.
	 */
	public static ArrayList<SortOption> parsePersons(Document doc) {
		ArrayList<SortOption> persons = new ArrayList<>();
		// A document with no Persons element makes item(0) return null, and the chained call then
		// throws a NullPointerException.
		NodeList nl = doc.getElementsByTagName("Persons").item(0).getChildNodes();
		String label;
		for (int ei = 0; ei < nl.getLength(); ei++) {
			Node en = nl.item(ei);
			// The name check skips whitespace text nodes and any other children that sit between
			// Person elements.
			if (en.getNodeName().equalsIgnoreCase("Person")) {
				SortOption sortOption = new SortOption();
				// The Type attribute must exist and parse as an int; PersonRole.fromValue turns
				// that number into the role stored as the order.
				sortOption.setOrder(MovieDatabase.PersonRole.fromValue(Integer.parseInt(en.getAttributes().getNamedItem("Type").getNodeValue())));
				NodeList nlp = en.getChildNodes();
				for (int ep = 0; ep < nlp.getLength(); ep++) {
					Node ep1 = nlp.item(ep);
					if (ep1.getNodeName().equalsIgnoreCase("Name")) {
						// A Name element must hold a text child, or getFirstChild returns null and
						// the call throws.
						label = ep1.getFirstChild().getNodeValue();
						sortOption.setLabel(label);
					}
					else if (ep1.getNodeName().equalsIgnoreCase("Role")) {
						// Role may be empty, in which case the sort key becomes "" rather than
						// staying unset.
						if (ep1.getFirstChild() != null) {
							label = ep1.getFirstChild().getNodeValue();
							sortOption.setSortKey(label);
						}
						else {
							sortOption.setSortKey("");
						}
					}
				}
				persons.add(sortOption);
			}
		}
		return persons;
	}
	
	/**
	 * Returns the raw reply without parsing it. Both puts write into the caller's map and replace
	 * any values already under those keys, so the map is changed for the caller.
	 */
	public Document fetchDocument(Command command, HashMap<String, String> parameters, StringBuffer out, String maxActors) {        
        parameters.put("actorlimit", maxActors);
        parameters.put("Client", MyMoviesApp.productVersion);
        // Recorded here as in requestDisc, although nothing in this method reads it.
        this.currentCommand = command;
        startRequest(command.getWireName(), parameters, true);
        // A null errorText means the request succeeded and the inherited response is returned.
        // Otherwise the message is appended to out and null is returned, so out must not be null
        // when a request can fail.
        if (this.errorText == null) {
        	return this.response;
        } 
        else {
            out.append(this.errorText);
            return null;
        }
    }
	
	/**
	 * Same parameters and error path as fetchDocument, but the reply is parsed. A null result has
	 * two causes: a server error, which leaves a message in out, or a parse failure, which leaves
	 * out unchanged.
	 */
	public MovieInfo requestDisc(Command command, HashMap<String, String> parameters, StringBuffer out, String maxActors) {
		// Must be set before parseMovieInfo runs, because that method picks the sections to parse
		// from this field.
		this.currentCommand = command;
		
        parameters.put("Client", MyMoviesApp.productVersion);
        parameters.put("actorlimit", maxActors);
        startRequest(command.getWireName(), parameters, true);
        if (this.errorText == null) {
        	return parseMovieInfo(this.response);
        } 
        else {
            out.append(this.errorText);
            return null;
        }
    }
	
	/**
	 * Parses the reply. Any exception from a missing element or attribute,
	 * or from a number that will not parse, is swallowed and turns the whole result into null, so
	 * a partly filled MovieInfo is never returned.
	 */
	private MovieInfo parseMovieInfo(Document doc) {
    	           
        try {
        	MovieInfo movie = new MovieInfo();
        	        	        	
        	// The combined command parses both sections. CommandLoadDiscTitleById parses only the
        	// title and CommandLoadDiscTitlePersonalData only the personal data. Any other command
        	// returns an empty MovieInfo rather than null.
        	if (currentCommand == Command.CommandLoadDiscTitleAndPersonalDataById || currentCommand == Command.CommandLoadDiscTitleById) {
        		parseDiscTitle(doc, movie);
        	}
        	if (currentCommand == Command.CommandLoadDiscTitleAndPersonalDataById || currentCommand == Command.CommandLoadDiscTitlePersonalData) {
        		parsePersonalData(doc, movie);
        	}
            return movie;
        } 
        catch (Exception e) {
            return null;
        }
    }


    /**
     * Every lookup takes item(0) of the tag across the whole document, so the first element with
     * that name wins wherever it sits. A missing required tag throws a NullPointerException, which
     * parseMovieInfo turns into a null result.
     */
    private void parseDiscTitle(Document doc, MovieInfo movie) {
        NodeList nl;

		// The ID element must hold text; its value is stored through setPath.
		movie.setPath(doc.getElementsByTagName("ID").item(0).getFirstChild().getNodeValue());
		
        // All child node values are joined, so a title that the parser split across several text
        // nodes comes back whole. An empty LocalTitle yields "".
        nl = doc.getElementsByTagName("LocalTitle").item(0).getChildNodes();
        StringBuilder filmTitle = new StringBuilder();
        for (int i2 = 0; i2 < nl.getLength(); i2++) {
        	filmTitle.append(nl.item(i2).getNodeValue());
        }        
        movie.setUrl(filmTitle.toString());
        
        nl = doc.getElementsByTagName("OriginalTitle").item(0).getChildNodes();        
        StringBuilder originalTitle = new StringBuilder();
        for (int i2 = 0; i2 < nl.getLength(); i2++) {
        	originalTitle.append(nl.item(i2).getNodeValue());
        }        
        // An empty OriginalTitle is stored as null rather than as an empty string.
        if (originalTitle.length() != 0) {
            movie.setCode(originalTitle.toString());
        }
        else {
        	movie.setCode(null);
        }
        
        // Unlike OriginalTitle, the SortTitle element must hold a text child; an empty element
        // throws here and the whole result becomes null.
        Node firstSortTitle = doc.getElementsByTagName("SortTitle").item(0);
        if (firstSortTitle.getFirstChild().getNodeValue().length() != 0) {
            movie.setName(firstSortTitle.getFirstChild().getNodeValue());
        }
        else {
        	 movie.setName(null);
        }
        
        // Country and Type are both required text values. Type is the first element with that name
        // anywhere in the reply.
        movie.setShortName(doc.getElementsByTagName("Country").item(0).getFirstChild().getNodeValue());
        movie.setDirector(doc.getElementsByTagName("Type").item(0).getFirstChild().getNodeValue());
        movie.setActorsText(doc.getElementsByTagName("Barcode").item(0).getTextContent()); // "" for a title made without one
        // RunningTime and ProductionYear must be plain integers; for example "120" becomes 120,
        // while a blank or non-numeric value throws and the whole result becomes null.
        movie.setDuration(Integer.parseInt(doc.getElementsByTagName("RunningTime").item(0).getFirstChild().getNodeValue()));
        movie.setSequence(Integer.parseInt(doc.getElementsByTagName("ProductionYear").item(0).getFirstChild().getNodeValue()));

        
        // BoxSetInfo must carry both ParentId and IsParent, or getNamedItem returns null and the
        // next call throws.
        NamedNodeMap nail = doc.getElementsByTagName("BoxSetInfo").item(0).getAttributes();
        String v = nail.getNamedItem("ParentId").getNodeValue();
        movie.setSourcePath(v);
        v = nail.getNamedItem("IsParent").getNodeValue();
        // Boolean.parseBoolean ignores case, so "True" and "true" set the flag and any other text
        // clears it.
        movie.setLocked(v != null && Boolean.parseBoolean(v));

        // Joined from every child node so that a description split across several text nodes stays
        // complete.
        nl = doc.getElementsByTagName("Description").item(0).getChildNodes();        
        StringBuilder sb = new StringBuilder();
        for (int ei = 0; ei < nl.getLength(); ei++) {
        	sb.append(nl.item(ei).getNodeValue());
        }
        movie.setDescription(sb.toString());
                
        // Cover image values are written straight into the object returned by getSettings.
        nl = doc.getElementsByTagName("Covers").item(0).getChildNodes();
        for (int ei = 0; ei < nl.getLength(); ei++) {
            Node en = nl.item(ei);
            // A Front element needs the Thumb, BigThumb and Medium attributes; its text, if any,
            // becomes zoomable. If the reply holds several Front elements, the later one
            // overwrites the earlier values.
            if (en.getNodeName().equalsIgnoreCase("Front")) {
                v = en.getAttributes().getNamedItem("Thumb").getNodeValue();
                movie.getSettings().thumb = v;
                v = en.getAttributes().getNamedItem("BigThumb").getNodeValue();
                movie.getSettings().bigThumb = v;
                v = en.getAttributes().getNamedItem("Medium").getNodeValue();
                movie.getSettings().medium = v;
                Node firstChild = en.getFirstChild();
                if (firstChild != null) {
                	v = firstChild.getNodeValue();
                	movie.getSettings().zoomable = v;
                }
            } else if (en.getNodeName().equalsIgnoreCase("Back")) {
            	v = en.getAttributes().getNamedItem("BigThumb").getNodeValue();
                movie.getSettings().bigThumbBack = v;
                v = en.getAttributes().getNamedItem("Medium").getNodeValue();
                movie.getSettings().mediumBack = v;
                Node firstChild = en.getFirstChild();
                if (firstChild != null) {
                	v = firstChild.getNodeValue();
                	movie.getSettings().zoomableBack = v;
                }
            }
        }
               
        // Unlike parsePersonalData, which searches inside the PersonalData element, this takes the
        // first DataChanged found anywhere in the document.
        movie.setPosterUrl(doc.getElementsByTagName("DataChanged").item(0).getFirstChild().getNodeValue());
        movie.setOriginalTitle(doc.getElementsByTagName("CoversChanged").item(0).getFirstChild().getNodeValue());
               
        // Each Genre element must hold text; its value is appended to the genre name list in
        // document order.
        nl = doc.getElementsByTagName("Genres").item(0).getChildNodes();
        for (int ei = 0; ei < nl.getLength(); ei++) {
        	Node en = nl.item(ei);
            if (en.getNodeName().equalsIgnoreCase("Genre")) {
                v = en.getFirstChild().getNodeValue();
                movie.getMediaInfo().getGenreNames().add(v);
            }
        }
        
        // Same walk as parsePersons, but each SortOption is appended to the getCovers list of this
        // movie.
        nl = doc.getElementsByTagName("Persons").item(0).getChildNodes();
        MovieDatabase.PersonRole onlineType;
        String label;
        for (int ei = 0; ei < nl.getLength(); ei++) {
            Node en = nl.item(ei);
            if (en.getNodeName().equalsIgnoreCase("Person")) {
            	SortOption sortOption = new SortOption();
            	// A missing or non-numeric Type attribute throws here and turns the whole result
            	// into null.
            	onlineType = MovieDatabase.PersonRole.fromValue(Integer.parseInt(en.getAttributes().getNamedItem("Type").getNodeValue()));
            	sortOption.setOrder(onlineType);
            	NodeList nlp = en.getChildNodes();
            	for (int ep = 0; ep < nlp.getLength(); ep++) {
            		Node ep1 = nlp.item(ep);
                    if (ep1.getNodeName().equalsIgnoreCase("Name")) {
                        label = ep1.getFirstChild().getNodeValue();
                        sortOption.setLabel(label);
                    } 
                    else if (ep1.getNodeName().equalsIgnoreCase("Role")) {
                        if (ep1.getFirstChild() != null) {
                            label = ep1.getFirstChild().getNodeValue();
                            sortOption.setSortKey(label);
                        } 
                        else {
                        	sortOption.setSortKey("");
                        }
                    }
                }
            	movie.getCovers().add(sortOption);
            }
            
        }
        // The ReleaseDate element must exist, but its text may be empty.
        Node releaseNode = doc.getElementsByTagName("ReleaseDate").item(0).getFirstChild();
        if (releaseNode != null) {
        	Long storedReleaseTimestamp = DateParser.INSTANCE.parseDate(releaseNode.getNodeValue());
        	// DateParser reports failure as -1, which is stored as 0, the same value used for an
        	// empty date. A valid date is stored as the returned timestamp.
        	if (storedReleaseTimestamp != -1) {
        		movie.setFileSize(storedReleaseTimestamp);
        	}
        	else {
        		movie.setFileSize(0);
        	}
        } 
        else {
        	movie.setFileSize(0);
        }
            
        // Value and Description are read from the first ParentalRating element; any other child is
        // ignored.
        nl = doc.getElementsByTagName("ParentalRating").item(0).getChildNodes();
        for (int ei = 0; ei < nl.getLength(); ei++) {
            Node en = nl.item(ei);
            if (en.getNodeName().equalsIgnoreCase("Value")) {
                Node firstChild = en.getFirstChild();
                if (firstChild != null) {
                    v = firstChild.getNodeValue();
                    // A non-numeric Value throws, while an empty Value gives 0.
                    movie.setEpisodeCount(Integer.parseInt(v));
                } 
                else {
                	movie.setEpisodeCount(0);
                }
            }
            else if (en.getNodeName().equalsIgnoreCase("Description")) {
                Node firstChild = en.getFirstChild();
                if (firstChild != null) {
                	v = firstChild.getNodeValue();
                	movie.setMediaPath(v);
                } 
                else {
                	movie.setMediaPath("");
                }
            }
        }
                  
        // AspectRatio, VideoStandard, IMDB and ExtraFeatures must each exist, but each may be
        // empty, in which case "" is stored.
        Node aspectSource = doc.getElementsByTagName("AspectRatio").item(0).getFirstChild();
        if (aspectSource != null) {
            movie.setSourceUrl(aspectSource.getNodeValue());
        } 
        else {
           movie.setSourceUrl("");
        }
         
        Node line = doc.getElementsByTagName("VideoStandard").item(0).getFirstChild();
        if (line != null) {
            movie.setCopyright(line.getNodeValue());
        }
        else {
        	movie.setCopyright("");
        }
         
        Node imda = doc.getElementsByTagName("IMDB").item(0).getFirstChild();
        if (imda != null) {
            movie.setAuthor(imda.getNodeValue());
        }
        else {
        	movie.setAuthor("");
        }
         
        Node plung = doc.getElementsByTagName("ExtraFeatures").item(0).getFirstChild();
        if (plung != null) {
        	movie.setSummaryShort(plung.getNodeValue());
        }
        else {
        	movie.setSummaryShort("");
        }
         
        // The Rating element must exist; only its Decimal attribute is optional, and it falls back
        // to 0.0 when absent.
        Node Rating = doc.getElementsByTagName("Rating").item(0);
        if (Rating.getAttributes() != null && Rating.getAttributes().getNamedItem("Decimal") != null) {
            // Double.parseDouble ignores the locale, so "7.5" gives 7.5, while "7,5" throws and
            // the whole result becomes null.
            movie.setRating(Double.parseDouble(Rating.getAttributes().getNamedItem("Decimal").getNodeValue()));
        }
        else {
        	movie.setRating(0.0);
        }
        
        // An empty Edition element gives an empty string for flag rather than null.
        Node f = doc.getElementsByTagName("Edition").item(0).getFirstChild();
        if (f != null) {
        	movie.flag = f.getNodeValue();
        }
        else {
        	movie.flag = "";
        }
        
        // The first Title element must carry BluRay3D; only "True" in any case sets hasPoster.
        movie.hasPoster = "True".equalsIgnoreCase(doc.getElementsByTagName("Title").item(0).getAttributes().getNamedItem("BluRay3D").getNodeValue());
        
        // Unlike the "" fallbacks above, an empty MediaType leaves tmdbKey null.
        Node mediaType = doc.getElementsByTagName("MediaType").item(0).getFirstChild();
        if (mediaType != null) {
        	movie.tmdbKey = mediaType.getNodeValue();
        } 
        else {
        	movie.tmdbKey = null;
        }
        
        // TVSeriesID must carry the WorkAsTVSeries attribute; its text content is optional and
        // becomes notes, or null when empty.
        Node tvSeries = doc.getElementsByTagName("TVSeriesID").item(0);
        movie.enabled = "True".equalsIgnoreCase(tvSeries.getAttributes().getNamedItem("WorkAsTVSeries").getNodeValue());
        
        Node firstChild = tvSeries.getFirstChild();
        if (firstChild != null) {
            movie.notes = firstChild.getNodeValue();
        } 
        else {
        	movie.notes = null;
        }
        
        // An empty MovieID leaves homepage null.
        Node movieID = doc.getElementsByTagName("MovieID").item(0).getFirstChild();
        if (movieID != null) {
        	movie.homepage = movieID.getNodeValue();
        } 
        else {
        	movie.homepage = null;
        }
        
        // The first Title element must also carry MasteredIn4K; only "True" in any case sets
        // selected.
        String sharkUpdated = doc.getElementsByTagName("Title").item(0).getAttributes().getNamedItem("MasteredIn4K").getNodeValue();
        movie.selected = "True".equalsIgnoreCase(sharkUpdated);
        
        // The SlipCover attribute is read only when CoverType has text, so it is required only
        // then. An empty CoverType gives a null imageUrl and cached false.
        Node coverType = doc.getElementsByTagName("CoverType").item(0);
        firstChild = coverType.getFirstChild();
        if (firstChild != null) {
            movie.imageUrl = firstChild.getNodeValue();
            v = coverType.getAttributes().getNamedItem("SlipCover").getNodeValue();
            movie.cached = "True".equalsIgnoreCase(v);
        } 
        else {
        	movie.imageUrl = null;
            movie.cached = false;
        }
                          
        // Each AudioTrack becomes one MediaProperties added to getAudioTracks in document order.
        nl = doc.getElementsByTagName("AudioTracks").item(0).getChildNodes();
        for (int ei = 0; ei < nl.getLength(); ei++) {
            Node en = nl.item(ei);
            if (en.getNodeName().equalsIgnoreCase("AudioTrack")) {
            	MediaProperties mediaProperties = new MediaProperties();
                Node audioNode = en.getAttributes().getNamedItem("Language");
                if (audioNode != null) {
                	// The Language label is first mapped to an AudioType. Unless that gives
                	// COMMENTARY, MUSIC or OTHER, the same label is looked up as a language; when
                	// that lookup finds a defined language, the type is forced to LANGUAGE.
                	// Otherwise the type from fromLabel stays.
                	mediaProperties.audioType = MovieDatabase.AudioType.fromLabel(audioNode.getNodeValue());
                	if (mediaProperties.audioType != MovieDatabase.AudioType.COMMENTARY && mediaProperties.audioType != MovieDatabase.AudioType.MUSIC && mediaProperties.audioType != MovieDatabase.AudioType.OTHER) {
                		mediaProperties.language = MovieDatabase.Language.fromName(audioNode.getNodeValue());
                		if (mediaProperties.language != MovieDatabase.Language.UNDEFINED) {
                			mediaProperties.audioType = MovieDatabase.AudioType.LANGUAGE; 
                		}
                    }
                }
                // Type and Channels are optional; when either is absent, that field keeps the
                // default set by MediaProperties.
                Node typeNode = en.getAttributes().getNamedItem("Type");
                if (typeNode != null) {
                	mediaProperties.audioFormat = MovieDatabase.AudioFormat.fromLabel(typeNode.getNodeValue());
                }
                Node chNode = en.getAttributes().getNamedItem("Channels");
                if (chNode != null) {
                	mediaProperties.audioChannels = MovieDatabase.AudioChannels.fromLabel(chNode.getNodeValue());
                }
                Node sortNode = en.getAttributes().getNamedItem("Sort");
                if (sortNode != null) {
                	// Integer.valueOf turns a Sort value of "3" into position 3, while a
                	// non-numeric value throws and the whole result becomes null. A missing Sort
                	// gives position 0.
                	mediaProperties.position = Integer.valueOf(sortNode.getNodeValue());
                } 
                else {
                	mediaProperties.position = 0;
                }
                movie.getAudioTracks().add(mediaProperties);
            }
        }

        // Subtitles go into DisplayDefaults objects appended to the getGenres list of this movie.
        nl = doc.getElementsByTagName("Subtitles").item(0).getChildNodes();
        for (int ei = 0; ei < nl.getLength(); ei++) {
            Node en = nl.item(ei);
            if (en.getNodeName().equalsIgnoreCase("Subtitle")) {
            	DisplayDefaults sortProperties = new DisplayDefaults();
                Node subNode = en.getAttributes().getNamedItem("Language");
                if (subNode != null) {
                	// Unlike audio tracks, there is no excluded type here: the language lookup
                	// always runs, and a defined language always overrides the type to LANGUAGE.
                	sortProperties.subtitleType = MovieDatabase.SubtitleType.fromLabel(subNode.getNodeValue());
                	sortProperties.language = MovieDatabase.Language.fromName(subNode.getNodeValue());
                	if (sortProperties.language != MovieDatabase.Language.UNDEFINED) {
                		sortProperties.subtitleType = MovieDatabase.SubtitleType.LANGUAGE; 
                	}
                }
                Node sortNode = en.getAttributes().getNamedItem("Sort");
                if (sortNode != null) {
                	// A Sort value of "2" gives priority 2; a missing Sort gives 0 and a
                	// non-numeric one throws.
                	sortProperties.priority = Integer.valueOf(sortNode.getNodeValue());
                } 
                else {
                	sortProperties.priority = 0;
                }
                movie.getGenres().add(sortProperties);
            }
        }
            

            // Each Disc element becomes one ViewState appended to the getActors list of this
            // movie, in document order.
            nl = doc.getElementsByTagName("Discs").item(0).getChildNodes();
            for (int ei = 0; ei < nl.getLength(); ei++) {
            	Node en = nl.item(ei);
                if (en.getNodeName().equalsIgnoreCase("Disc")) {
                	ViewState layoutProperties = new ViewState();
                	NodeList nlp = en.getChildNodes();
                	for (int ep = 0; ep < nlp.getLength(); ep++) {
                		Node ep1 = nlp.item(ep);
                        // DoubleSided, BonusDisc and DigitalCopy map to visible, loading and
                        // expanded. Each flag is true only for the text "True" in any case, and
                        // empty text gives false. A child that is absent leaves the ViewState
                        // default.
                        if (ep1.getNodeName().equalsIgnoreCase("DoubleSided")) {
                            if (ep1.getFirstChild() != null && ep1.getFirstChild().getNodeValue().equalsIgnoreCase("True")) {
                                layoutProperties.setVisible(true);
                            } 
                            else {
                                layoutProperties.setVisible(false);
                            }
                        } 
                        else if (ep1.getNodeName().equalsIgnoreCase("BonusDisc")) {
                            if (ep1.getFirstChild() != null && ep1.getFirstChild().getNodeValue().equalsIgnoreCase("True")) {
                                layoutProperties.setLoading(true);
                            } 
                            else {
                                layoutProperties.setLoading(false);
                            }
                        } 
                        else if (ep1.getNodeName().equalsIgnoreCase("DigitalCopy")) {
                            if (ep1.getFirstChild() != null && ep1.getFirstChild().getNodeValue().equalsIgnoreCase("True")) {
                                layoutProperties.setExpanded(true);
                            } 
                            else {
                            	layoutProperties.setExpanded(false);
                            }
                        } 
                        else if (ep1.getNodeName().equalsIgnoreCase("Name")) {
                            // The disc name is joined from all child node values, so a Name
                            // element with no children gives "".
                            NodeList nlName = ep1.getChildNodes();
                            StringBuilder sbName = new StringBuilder("");

                            for (int i3 = 0; i3 < nlName.getLength(); i3++) {
                                sbName.append(nlName.item(i3).getNodeValue());
                            }
                            layoutProperties.setTitle(sbName.toString());
                        } 
                        else if (ep1.getNodeName().equalsIgnoreCase("Episodes")) {
                            NodeList nlEpisodes = ep1.getChildNodes();
                            // The list is cleared first, so if a Disc holds more than one Episodes
                            // element, only the entries of the last one remain.
                            layoutProperties.getItems().clear();
                            for (int i3 = 0; i3 < nlEpisodes.getLength(); i3++) {
                                Node sn = nlEpisodes.item(i3);
                                if (sn.getNodeName().equalsIgnoreCase("Episode")) {
                                    NamedNodeMap nailSeason = sn.getAttributes();
                                    ViewState.Bounds season = new ViewState.Bounds();
                                    // Season goes into end and Episode into start; for example
                                    // Season="2" Episode="5" gives end 2 and start 5. Both
                                    // attributes must be present and numeric.
                                    season.setEnd(Integer.parseInt(nailSeason.getNamedItem("Season").getNodeValue()));
                                    season.setStart(Integer.parseInt(nailSeason.getNamedItem("Episode").getNodeValue()));
                                    layoutProperties.getItems().add(season);
                                }
                            }
                        }
                    }
                	movie.getActors().add(layoutProperties);
                }
            }
            
            // Each Studio becomes a Language object whose name is the studio text, or "" when the
            // element is empty, so empty studios still take a place in the list.
            nl = doc.getElementsByTagName("Studios").item(0).getChildNodes();
            for (int ei = 0; ei < nl.getLength(); ei++) {
            	Node en = nl.item(ei);
                if (en.getNodeName().equalsIgnoreCase("Studio")) {
                    Node firstChild2 = en.getFirstChild();
                    Language st = new Language();
                    if (firstChild2 != null) {
                        v = firstChild2.getNodeValue();
                        st.setName(v);
                    } else {
                    	st.setName("");
                    }
                    movie.getLanguages().add(st);
                }
            }

            // Each non-empty Type under Types is appended to the keyword list; unlike studios,
            // empty entries are skipped.
            nl = doc.getElementsByTagName("Types").item(0).getChildNodes();
            for (int ei = 0; ei < nl.getLength(); ei++) {
            	Node en = nl.item(ei);
                if (en.getNodeName().equalsIgnoreCase("Type")) {
                    Node firstChild2 = en.getFirstChild();
                    if (firstChild2 != null) {
                        v = firstChild2.getNodeValue();
                        movie.getKeywords().add(v);
                    }
                }
            }
            // Each non-empty DigitalCopy under DigitalCopies is appended to the tag list; empty
            // entries are skipped.
            nl = doc.getElementsByTagName("DigitalCopies").item(0).getChildNodes();
            for (int ei = 0; ei < nl.getLength(); ei++) {
            	Node en = nl.item(ei);
                if (en.getNodeName().equalsIgnoreCase("DigitalCopy")) {
                    Node firstChild2 = en.getFirstChild();
                    if (firstChild2 != null) {
                        v = firstChild2.getNodeValue();
                        movie.getTags().add(v);
                    }
                }
            }
	}

	/**
	 * Fills the personal-collection fields of movie from the attributes of the first PersonalData
	 * element. A missing PersonalData element, or any attribute read here that is missing, throws
	 * a NullPointerException, which parseMovieInfo turns into a null result.
	 */
	private void parsePersonalData(Document doc, MovieInfo movie) {

	        NodeList nl = doc.getElementsByTagName("PersonalData");        
	        Node personalData = nl.item(0);
	        NamedNodeMap nail = personalData.getAttributes();
	        
	        movie.setStudio(nail.getNamedItem("Group").getNodeValue());
	        // CollectionNumber must be an integer; for example "12" gives 12, while a blank value
	        // throws.
	        movie.setRuntime(Integer.parseInt(nail.getNamedItem("CollectionNumber").getNodeValue()));
	        // Each of these flags is true only when the attribute reads "True" in any case.
	        movie.setOwned("True".equalsIgnoreCase(nail.getNamedItem("Online").getNodeValue()));
	        movie.setWatched("True".equalsIgnoreCase(nail.getNamedItem("Personal").getNodeValue()));
	        
	        movie.setCoverUrl(nail.getNamedItem("Added").getNodeValue());
	        movie.setWriter(nail.getNamedItem("LentTo").getNodeValue());
	        movie.setProducer(nail.getNamedItem("LentDue").getNodeValue());
	        // "-1" means no rating and is stored as null; any other text, including "", is kept as
	        // given.
	        String v = nail.getNamedItem("Rating").getNodeValue();
	        if (!"-1".equals(v)) {
	            movie.setTitle(v);
	        }
	        else {
	        	movie.setTitle(null);
	        }
	        
	        movie.setCertification(nail.getNamedItem("Location").getNodeValue());
	        movie.setReleaseDate(nail.getNamedItem("Purchased").getNodeValue());
	        movie.setCountry(nail.getNamedItem("PurchasePrice").getNodeValue());
	        movie.setLanguage(nail.getNamedItem("PurchaseCurrency").getNodeValue());
	        movie.setPlot(nail.getNamedItem("ValuePer").getNodeValue());
	        movie.setTagline(nail.getNamedItem("ValuePerAmount").getNodeValue());
	        movie.setSubtitle(nail.getNamedItem("ValuePerCurrency").getNodeValue());
	        movie.setSummary(nail.getNamedItem("PurchasePlace").getNodeValue());
	        movie.setOriginalLanguage(nail.getNamedItem("Condition").getNodeValue());

	        movie.setCategory(nail.getNamedItem("Notes").getNodeValue());
	        movie.setKeyword(nail.getNamedItem("Tags").getNodeValue());

	        // These three flags also compare against "True" regardless of case.
	        movie.setDownloaded("True".equalsIgnoreCase(nail.getNamedItem("ExcludeOnlineCollection").getNodeValue()));
	        movie.setHidden("True".equalsIgnoreCase(nail.getNamedItem("ExcludeMobileSoftware").getNodeValue()));
	        movie.setNew("True".equalsIgnoreCase(nail.getNamedItem("InvisibleToFriends").getNodeValue()));

	        // An empty PersonalTitle or PersonalSortTitle is stored as null rather than as "".
	        v = nail.getNamedItem("PersonalTitle").getNodeValue();
	        if (v.length() != 0) {
		        movie.setGenre(v);
	        }
	        else {
	        	movie.setGenre(null);
	        }

	        v = nail.getNamedItem("PersonalSortTitle").getNodeValue();
	        if (v.length() != 0) {
	            movie.setDisplayName(v);
	        }
	        else {
	        	movie.setDisplayName(null);
	        }

	        movie.setSortTitle(nail.getNamedItem("Categories").getNodeValue());

	        // Nodes returned by getElementsByTagName are elements, so the cast holds. Searching
	        // through the element limits the DataChanged and DunePaths lookups to PersonalData,
	        // unlike the document-wide lookup in parseDiscTitle.
	        Element asElement = (Element) personalData;
	        movie.setExtraInfo(asElement.getElementsByTagName("DataChanged").item(0).getFirstChild().getNodeValue());
	        
	        // DunePaths must exist inside PersonalData but may be empty, which gives "".
	        Node dp = asElement.getElementsByTagName("DunePaths").item(0);
	        if (dp.getFirstChild() != null) {
	            movie.setLabel(dp.getFirstChild().getNodeValue());
	        }
	        else {
	        	movie.setLabel("");
	        }
	        
	        // The first DiscLocations element anywhere in the document is used; without one,
	        // formatDiscLocations receives null and throws.
	        v = formatDiscLocations(doc.getElementsByTagName("DiscLocations").item(0));
	        movie.setOriginalName(v);
	        
	        Edition edition;
	        // Each WatchedEvent must carry the Name, Date, Notes and How attributes; each event is
	        // appended to editions in document order.
	        nl = doc.getElementsByTagName("WatchedEvents").item(0).getChildNodes();
	        for (int ei = 0; ei < nl.getLength(); ei++) {
	        	Node en = nl.item(ei);
	        	if (en.getNodeName().equalsIgnoreCase("WatchedEvent")) {
	        		edition = new Edition();
	        		edition.title = en.getAttributes().getNamedItem("Name").getNodeValue();
	                // The Date text is turned into milliseconds by AppUtils.parseDateMillis and
	                // stored as the order.
	                edition.order = AppUtils.parseDateMillis(en.getAttributes().getNamedItem("Date").getNodeValue());
	                edition.subtitle = en.getAttributes().getNamedItem("Notes").getNodeValue();
	                edition.filename = en.getAttributes().getNamedItem("How").getNodeValue();
	                movie.editions.add(edition);
	            }
	        }
	}

	// Joins name, type and path of each disc location into one "##"-separated string
	private static String formatDiscLocations(Node locations) {
        // Builds a flat "##"-joined list. For example, a Disc with Name "D1", LocationA "/a" and
        // TypeA "2", and no LocationB, gives "D1##File##/a##". When both locations exist, each
        // part gets its own name, which carries the value of ServerRequest.side followed by " A"
        // or " B" in brackets. An empty DiscLocations element gives "".
        StringBuilder text = new StringBuilder("");
        
        String discName = null;
        String type = null;
        String path = null;
        
        String type2 = null;
        String path2 = null;

        Node discLocation = null;
        NodeList nl = locations.getChildNodes();
        
        for (int i2 = 0; i2 < nl.getLength(); i2++) {
            Node n2 = nl.item(i2);
            // Only Disc children are read; whitespace and other nodes are skipped.
            if (n2.getNodeName().equalsIgnoreCase("Disc")) {
                discLocation = n2.getAttributes().getNamedItem("Name");
                if (discLocation != null) {
                	discName = discLocation.getNodeValue();
                } 
                else {
                	// A Disc without a Name attribute is labelled with a single space.
                	discName = " ";
                }

	            // Path and type are reset for every disc, so a location from the previous disc
	            // never carries over.
	            path = null;
	            discLocation = n2.getAttributes().getNamedItem("LocationA");
	            type = null;
	            if (discLocation != null) {
	                path = discLocation.getNodeValue();
	                // TypeA is read only when LocationA exists; a location without a type is
	                // reported as "Offline".
	                discLocation = n2.getAttributes().getNamedItem("TypeA");
	                if (discLocation != null) {
	                	type = locationTypeName(discLocation.getNodeValue());
	                } 
	                else {
	                	type = "Offline";
	                }
	            }

	            path2 = null;
	            discLocation = n2.getAttributes().getNamedItem("LocationB");
	            type2 = null;
	            if (discLocation != null) {
	            	path2 = discLocation.getNodeValue();
	                // TypeB follows the same rule as TypeA: it is read only with LocationB, and
	                // "Offline" is used when it is absent.
	                discLocation = n2.getAttributes().getNamedItem("TypeB");
	                if (discLocation != null) {
	                	type2 = locationTypeName(discLocation.getNodeValue());
	                } 
	                else {
	                	type2 = "Offline";
	                }
	            }

	            // The A or B suffix is added only when both locations exist; a disc with only
	            // LocationA keeps its plain name.
	            if (path != null) {
	                if (path2 != null) {
	                    text.append(discName).append(" (").append(ServerRequest.side).append(" A)");
	                } 
	                else {
	                    text.append(discName);
	                }

	                text.append("##").append(type).append("##").append(path);
	            }

	            // The B entry always carries the suffix, even when there is no LocationA.
	            if (path2 != null) {
	                text.append("##").append(discName).append(" (").append(ServerRequest.side).append(" B)")
	                .append("##").append(type2).append("##").append(path2);
	            }

	            // Every disc ends with "##", even one with no location, so such a disc adds just
	            // "##" and the result ends with the separator.
	            text.append("##");
	        }
        }
        return text.toString();
    }
	
	// Maps a numeric location type code to its name
	 private static String locationTypeName(String text) {
        // A non-numeric code throws a NumberFormatException. A numeric code outside 1, 2, 4, 5 and
        // 6, such as 0 or 3, gives "Offline".
        int switchvalue =  Integer.parseInt(text);
        String val = "Offline";
        switch (switchvalue) {
        	case 1: return "Folder";
        	case 2: return "File";
        	case 4: return "RS232Changer";
        	case 5: return "FireWireChanger";
        	case 6: return "FolderContent";
        } 
        return val;
    }
	 
	 /**
	  * Left empty: fetchDocument and requestDisc read errorText and response directly after
	  * startRequest instead of in this callback.
	  */
	 @Override
	protected void onRequestFinished() {
	}

}
