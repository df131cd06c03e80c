/*
 * Uploads a local file to a remote repository in resumable steps and reports the created file
 * record, or a mapped error, through the stored callback. run() first splits the file into blocks.
 * In checksum-stream mode it then asks the server whether content with the whole-file checksum
 * already exists, answering a content challenge by hashing a requested byte range. Only when no
 * content token results are the missing blocks sent one by one; a file record naming the token(s)
 * is then posted, with a server job polled when one is returned. The blocks vector, contentToken,
 * fileChecksum and completed persist between runs so a rerun skips finished work, while the
 * volatile cancelled flag is checked between steps and inside callbacks, and each callback leaves
 * its outcome in a one-element array read right after the operation's run() returns.
 */
package com.bridato.lcc.dv;

import com.bridato.http.Hex;
import com.bridato.http.HttpUtils;
import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCException;
import com.bridato.lcc.LCCOperation;
import com.bridato.lcc.LCCResponse;
import com.bridato.lcc.dv.model.Attribute;
import com.bridato.lcc.dv.model.Content;
import com.bridato.lcc.dv.model.ContentChallenge;
import com.bridato.lcc.dv.model.ContentChallengeResponse;
import com.bridato.lcc.dv.model.ContentChallengeResponses;
import com.bridato.lcc.dv.model.Contents;
import com.bridato.lcc.dv.model.Errors;
import com.bridato.lcc.dv.model.Files;
import com.bridato.lcc.dv.model.Job;
import com.bridato.lcc.dv.user.useruid.content.Query;
import com.bridato.lcc.dv.user.useruid.content.query.Response;
import com.bridato.lcc.io.BoundedInputStream;
import com.bridato.lcc.io.ChecksumInputStream;
import com.bridato.lcc.platform.FileInputStream;
import com.bridato.lcc.platform.FileStreamFactory;
import com.bridato.lcc.platform.Log;
import com.bridato.lcc.platform.MessageDigest;
import com.bridato.lcc.platform.Platform;
import com.bridato.lcc.util.ThrowableMapper;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class UploadOperation implements LCCOperation {
	
	String parentFolderId;
	String fileName;
	String fileDescription;
	String localFilePath;
	/**
	 * Size in bytes, set by calculateBlocks by summing reads in checksum-stream mode or from the
	 * file length otherwise, and sent in the file record.
	 */
	long fileSize;
	/**
	 * Whole-file checksum from the SHA-256 ChecksumInputStream; known after calculateBlocks in
	 * checksum-stream mode, otherwise only after uploadParts has read every block. It keys the
	 * content query and goes into the file record.
	 */
	String fileChecksum;
	/**
	 * Token of content the server already holds; once set, no parts are uploaded and the file
	 * record names this token alone.
	 */
	String contentToken;
	/**
	 * Bytes per uploaded part; every block but the last is exactly this size, and passing over an
	 * uploaded part advances the stream by this amount.
	 */
	int blockSize;
	/**
	 * Length of the scratch buffers used to read, hash and skip file bytes.
	 */
	int readBufferSize;
	/**
	 * When true, calculateBlocks reads the whole file to hash each block and the file up front,
	 * which enables the content query; when false, blocks are sized from the file length and
	 * hashes come from the upload itself.
	 */
	boolean useChecksumStream;
	/**
	 * When true, the file post carries the action "copy"; otherwise the action is null.
	 */
	boolean copyOnUpload;
	
	/**
	 * Set only just before the success callback; once true, run() logs and returns without sending
	 * any request.
	 */
	boolean completed;
	/**
	 * Block entries in file order, kept across runs so blocks that already hold a token are
	 * skipped; rebuilt only when empty.
	 */
	Vector blocks;
	LCCCallback callback;
	
	// lcc resources
	RESTDispatcher dispatcher;
	DVOperationFactory factory;
	Platform platform;
	private FileStreamFactory fileStreamFactory;
	Log log;
	HttpUtils httpUtils;
	
	// current operation
	volatile boolean cancelled;
	/**
	 * The REST operation now executing; replaced before each request.
	 */
	RESTOperation currentOperation;
	Object requestTag;
	/**
	 * Milliseconds waited between job status polls, passed to Thread.sleep.
	 */
	private long pollInterval;
	
	Attribute[] clientAttributes;
	Attribute[] systemAttributes;	

	/**
	 * One part of the file: token stays null until the server accepts the part, checksum is the
	 * hex SHA-256 of its bytes (known up front only in checksum-stream mode), and size is its byte
	 * count.
	 */
	class Block {
		String token;
		String checksum;
		int size;
	}
	
	/**
	 * Runs the steps in order, blocks, then content query, then part upload, then file creation,
	 * skipping each one whose result survives from an earlier run, so calling run() again after an
	 * error resumes.
	 */
	@Override
	public void run() {
		
		this.cancelled = false;
				
		try {
		
			if (!this.completed) {

				this.log.debug("UploadOperation", "Operation not yet completed");
				
				// Blocks are computed only once; a non-empty vector from an earlier run keeps its
				// tokens and checksums.
				if (this.blocks.isEmpty()) {
					this.log.debug("UploadOperation", "Calculating blocks");
					this.calculateBlocks();
					// A cancelled calculateBlocks leaves a partial list; it is cleared here so the
					// next run recomputes it instead of taking it as the whole file.
					if (this.cancelled) {
						this.blocks.removeAllElements();
					}
					
					if (this.cancelled) {
						return;
					}
				}
				
				// Only in checksum-stream mode is the whole-file checksum known before upload, so
				// only then can the server be asked for matching content; a token kept from an
				// earlier run skips the query.
				if (this.useChecksumStream && this.contentToken == null) {

					this.log.debug("UploadOperation", "Querying content");
					
					Query operation = new Query(
							this.dispatcher,
							this.httpUtils,
							this.factory.getDefaultServer(),
							null,
							null,
							this.factory.getClientId());
					
					// Collects an error from either callback, including one raised while answering
					// a challenge, to be rethrown after run() returns.
					final Throwable [] th = { null };
					
					this.currentOperation = operation.get(
							false, 
							this.requestTag,
							new RESTCallback() {
									@Override
									public final void onError(Throwable t) {
										th[0] = t;
									}
									@Override
									public final void onResponse(RESTResponse response) {
										try {
											if (cancelled) {
												return;
											}
											Contents contents = (Contents)response.getBody();
											// The first matching content supplies the token, which
											// makes run() skip uploadParts; with neither content
											// nor challenge the token stays null and the parts are
											// uploaded.
											if (contents.getContents().size() > 0) {
												Content content = (Content)contents.getContents().elementAt(0);
												contentToken = content.getToken();
												log.debug("UploadOperation", "Received content token:" + contentToken);
											}
											else if (contents.getContentChallenges().size() > 0) {
												log.debug("UploadOperation", "Received content challenge");
												// Only the first challenge is answered; the response
												// is computed from the local bytes at the given
												// offset and length.
												ContentChallenge challenge = (ContentChallenge)contents.getContentChallenges().elementAt(0);
												String token = challenge.getToken();
												log.debug("UploadOperation", "Challenge token =  " + token);
												Long offset = challenge.getOffset();
												log.debug("UploadOperation", "Challenge offset =  " + offset);										
												Integer length = challenge.getLength();
												log.debug("UploadOperation", "Challenge length =  " + length);										
												String challengeResponse = computeChallengeResponse(token, offset, length);
												// computeChallengeResponse returns null when
												// cancelled, so nothing is sent then.
												if (!cancelled) {
													log.debug("UploadOperation", "Challenge response =  " + challengeResponse);										
													ContentChallengeResponses contentChallengeResponses = new ContentChallengeResponses();
													ContentChallengeResponse contentChallengeResponse = new ContentChallengeResponse();
													contentChallengeResponse.setToken(token);
													contentChallengeResponse.setResponse(challengeResponse);
													contentChallengeResponses.getContentChallengeResponses().addElement(contentChallengeResponse);
												
													Response response2 = new Response(
															dispatcher,
															httpUtils,
															factory.getDefaultServer(),
															null,
															null,
															factory.getClientId());
													
													final Throwable [] beep = { null };
													
													// Posts the challenge response; returned content
													// gives the token, otherwise the token stays null
													// and parts are uploaded.
													currentOperation = response2.createOperation(false, 
																   requestTag,
																   new RESTCallback() {
																	   	@Override
																	   	public final void onError(Throwable t) {
																	   		beep[0] = t;
																	   	}
																	   	@Override
																	   	public final void onResponse(RESTResponse response) {
																			Contents contents = (Contents)response.getBody();
																			if (contents.getContents().size() > 0) {
																				Content content = (Content)contents.getContents().elementAt(0);
																				contentToken = content.getToken();
																				log.debug("UploadOperation", "Received content token:" + contentToken);
																			}
	
																	   	}
																   },
																   factory.getAuthToken(),
																   contentChallengeResponses,
																   factory.getContentType());
													
													currentOperation.run();
													
													// Thrown inside the outer onResponse, so its catch
													// stores it in th[0] for run() to rethrow.
													if (!cancelled && beep[0] != null) {
														throw beep[0];
													}
												}
											}
										}
										catch (Throwable t) {
											th[0] = t;
										}
									}
							   },
							   factory.getAuthToken(),
							   new String [] { this.fileChecksum },
							   factory.getContentType());
					
					this.currentOperation.run();
					
					// Errors are ignored after cancellation because the run then returns without
					// reporting.
					if (!this.cancelled && th[0] != null) {
						throw th[0];
					}
					
					if (this.cancelled) {
						return;
					}

				}
				
				// Skipped when the query or challenge produced a token, since the server already
				// holds the bytes.
				if (this.contentToken == null) {
					this.log.debug("UploadOperation", "Uploading parts");
					this.uploadParts();
					
					if (this.cancelled) {
						return;
					}
				}

				this.log.debug("UploadOperation", "Creating file");
				
				final RESTResponse[] rsp = { null };
				
				// Built after the upload so fileChecksum and the block tokens are final.
				Files files = this.buildFilesRequest();
				
				com.bridato.lcc.dv.user.useruid.repository.repository.File fileResource =
					new com.bridato.lcc.dv.user.useruid.repository.repository.File(
							this.dispatcher,
							this.httpUtils,
							this.factory.getDefaultServer(),
							null,
							null,
							this.parentFolderId,
							this.factory.getClientId());
				
				String action = this.copyOnUpload ? "copy" : null;
				
				final Throwable [] th = { null };
				
				this.currentOperation = fileResource.post(
						false,
						this.requestTag,
						new RESTCallback() {
							@Override
							public final void onResponse(RESTResponse response) {
								rsp[0] = response;
							}
							@Override
							public final void onError(Throwable t) {
								th[0] = t;
							}
						},
						this.factory.getAuthToken(),
						files,
						null, 
						action,
						"true",
						null,
						this.factory.getContentType());
				
				this.currentOperation.run();
				
				RESTResponse response = null;
				// response stays null when cancelled; both later uses of it sit behind
				// cancellation checks.
				if (!this.cancelled) {
					if (th[0] != null) {
						throw th[0];
					}
					response = rsp[0];
				}
				
				if (!this.cancelled) {
					
					// Process the results
					com.bridato.lcc.dv.model.File modelFile;
					int status;
					// The server may answer with a Job instead of the file; the file then comes
					// from polling and the reported status is fixed at 201, while headers still
					// come from this post response.
					if (response.getBody() instanceof Job) {
						modelFile = waitForJob(((Job)response.getBody()).getId());
						status = 201;
					}
					else {
						modelFile =
							(com.bridato.lcc.dv.model.File) ((Files) response.getBody()).getFiles().elementAt(0);
						
						status = response.getStatusCode();
					}
					
					if (!cancelled) {
						this.log.debug("UploadOperation", "File uploaded");
						this.completed = true;
						this.callback.onResponse(new LCCResponse(status, response.getHeaders(), modelFile, null));
					}
				}
				
			} else {
				this.log.debug("UploadOperation", "Operation already completed");
			}

		}
		catch (Throwable t) {
			// Any failure, such as a checksum mismatch or a job error, ends here; completed stays
			// false and blocks keep their tokens, so a later run() resumes.
			this.log.error("UploadOperation", t.getMessage(), t);
			this.callback.onError(ThrowableMapper.map(t));
		}
	}

	/**
	 * Polls the job resource while it is scheduled or running. success returns the first file of
	 * the job result; error throws an LCCException built from the last poll response with the
	 * job's error under "error"; cancelled sets the cancelled flag, ending the loop with null; any
	 * other status also ends with null. A poll error is rethrown even when cancelled.
	 */
	private com.bridato.lcc.dv.model.File waitForJob(String jobId) throws Throwable {
		boolean waiting = true;
		com.bridato.lcc.dv.model.File modelFile = null;
		while (waiting && !this.cancelled) {

			com.bridato.lcc.dv.user.useruid.Job operation = new com.bridato.lcc.dv.user.useruid.Job(
					this.dispatcher,
					this.httpUtils,
					this.factory.getDefaultServer(),
					null,
					null,
					this.factory.getClientId());
			
			final Job [] job = { null };
			final RESTResponse [] rsp = { null };
			final Throwable [] th = { null };
			
			this.currentOperation = operation.createOperation(
					false, 
					this.requestTag,
					new RESTCallback() {
							@Override
							public final void onError(Throwable t) {
								th[0] = t;
							}
							@Override
							public final void onResponse(RESTResponse response) {
								try {
									job[0] = (Job)response.getBody();
									rsp[0] = response;
								}
								catch (Throwable t) {
									th[0] = t;
								}
							}
					   },
					   this.factory.getAuthToken(),
					   jobId,
					   null,
					   this.factory.getContentType());
			
			this.currentOperation.run();
			
			if (th[0] != null) {
				throw th[0];
			}

			String status = job[0].getStatus();
			this.log.debug("UploadOperation", "Job Status: " + status);
			
			if ("scheduled".equals(status) || "running".equals(status)) {
			   try {
				   Thread.sleep(this.pollInterval);
			   }
			   catch (InterruptedException e) {
				   e.printStackTrace();
				   Thread.currentThread().interrupt();
				   this.cancelled = true;
			   }
			}
			else if ("success".equals(status)) {
				modelFile = (com.bridato.lcc.dv.model.File)job[0].getResult().getFiles().getFiles().elementAt(0);
				waiting = false;
			}
			else if ("error".equals(status)) {
				Errors errors = new Errors();
				errors.add("error", job[0].getError());
				throw new LCCException(rsp[0].getStatusCode(), rsp[0].getHeaders(), errors, rsp[0].getRawBody(), null);
			}
			else if ("cancelled".equals(status)) {
				this.cancelled = true;
			}
			else {
				waiting = false;
			}
			
		}
		return modelFile;
	}

	// Hashes the requested range of the file, then hashes the token followed by that digest.
	final String computeChallengeResponse(String token, Long offset, Integer length) throws IOException {
		FileInputStream in = null;
		MessageDigest digest256 = this.platform.getMessageDigest("SHA-256");
		try {
			in = this.platform.getFileStreamFactory().openInputStream(this.localFilePath);
			
			// Skips offset bytes; if skip makes no progress, as past the end of the file, hashing
			// starts where the stream stopped.
			long skip = offset.longValue();
			while (skip > 0) {
			  long skipped = in.skip(skip);
			  if (skipped > 0) {
				  if (this.cancelled) {
					  return null;
				  }
				  skip -= skipped;
			  }
			  else {
				  break;
			  }
			}
			
			// Hashes up to length bytes in readBufferSize chunks, and end of file ends the range
			// early; e.g. length 50 with a 32-byte buffer reads 32 then 18 bytes.
			int length2 = length.intValue();
			
			byte[] buf = new byte[this.readBufferSize];
			while (length2 > 0) {
				int read = in.read(buf, 0, Math.min(length2, buf.length));
				if (read <= 0) {
					break;
				}
				if (this.cancelled) {
					// Returns null when cancelled mid-read.
					return null;
				}
				length2 -= read;
				digest256.update(buf, 0, read);
			}
			
		}
		finally {
			if (in != null) {
				in.close();
			}
		}
		
		byte[] data = digest256.digest();
		
		// The same digest object computes the second hash, so it must be reset after the range
		// digest is taken.
		digest256.reset();
		
		byte[] token2 = token.getBytes("UTF-8");
		digest256.update(token2, 0, token2.length);
		digest256.update(data, 0, data.length);
		
		byte[] checksum = digest256.digest();
		
		return Hex.encode(checksum, false);
	}

	
	/**
	 * Sends every block that has no token, reading all blocks in order from one stream over the
	 * whole file so each block's bytes start where the previous block ended. Each accepted block
	 * stores its token at once, so a failure or cancellation leaves earlier parts recorded for the
	 * next run. Sends nothing when every block already has a token.
	 */
	private void uploadParts() throws Throwable {
		
		com.bridato.lcc.dv.user.useruid.Content contentResource =
			new com.bridato.lcc.dv.user.useruid.Content(
					this.dispatcher,
					this.httpUtils,
					this.factory.getDefaultServer(),
					null,
					null,
					this.factory.getClientId());
		
		if (this.countUploadedParts() < this.blocks.size()) {
			
			this.log.debug("UploadOperation", "Parts need uploading");
			
			this.updateProgress();
			
			// This stream also digests every byte read, which gives the file checksum when not in
			// checksum-stream mode.
			ChecksumInputStream in = null;
			try {
				in = new ChecksumInputStream(this.platform.getFileStreamFactory().openInputStream(this.localFilePath), this.platform, "SHA-256");
				for (int i = 0; i < this.blocks.size(); i++) {
					
					if (this.cancelled) {
						return;
					}

					Block block = (Block)this.blocks.elementAt(i);
					
					// An uploaded block's bytes are passed over to keep the stream aligned with
					// the next block.
					if (block.token != null) {
						
						this.log.debug("UploadOperation", "Part " + i + " already uploaded so skipping");

						long skip = this.blockSize;
						
						// In checksum-stream mode the file checksum is already known, so bytes can
						// be skipped; otherwise they are read so they still pass through the
						// stream's whole-file digest.
						if (this.useChecksumStream) {
							while (skip > 0) {
							  long skipped = in.skip(skip);
							  if (skipped > 0) {
								  if (this.cancelled) {
									  return;
								  }
								  skip -= skipped;
							  }
							  else {
								  break;
							  }
							}
						}
						else {
							byte[] buf = new byte[this.readBufferSize];
							while (skip > 0) {
								long howMuch = (skip > this.readBufferSize ? this.readBufferSize : skip);
								long read = in.read(buf, 0, (int)howMuch);
								if (read > 0) {
									if (this.cancelled) {
										return;
									}
									skip -= read;
								}
							}
						}
					}
					else {
						
						this.log.debug("UploadOperation", "Uploading part " + i);

						InputStream stream;
						// With both checksums known (checksum-stream mode) the shared stream is
						// passed directly with block.size as the length argument. Otherwise a
						// BoundedInputStream caps the part at block.size without closing the
						// shared stream, and the block checksum is reset so the stream's block
						// digest covers only this part.
						if (this.fileChecksum != null && block.checksum != null) {
							stream = in;
						}
						else {
							BoundedInputStream bounded = new BoundedInputStream(in, block.size);
							bounded.setPropagateClose(false);
							in.resetBlockChecksum();
							stream = bounded;
						}
						
						final Throwable [] th = { null };
						
						final ChecksumInputStream in2 = in;
						this.currentOperation = contentResource.createOperation(
								false,
								this.requestTag,
								new RESTCallback() {
									@Override
									public final void onResponse(RESTResponse response) {
										// Without a precomputed checksum, the digest of the bytes
										// just streamed is used; the server's checksum must match
										// it, and on mismatch the error is recorded and the block
										// stays without a token.
										if (block.checksum == null) {
											block.checksum = in2.getBlockChecksum();
										}
										Content content = (Content)response.getBody();
										if (block.checksum != null) {
											if (!block.checksum.equals(content.getChecksum())) {
												th[0] = new IllegalStateException("Checksum comparison failed");
												return;
											}
										}
										block.token = content.getToken();
									}
									@Override
									public final void onError(Throwable t) {
										th[0] = t;
									}
								},
								this.factory.getAuthToken(),
								stream,
								block.size,
								"*/*",
								block.checksum,
								String.valueOf(block.size),
								"true",
								this.factory.getContentType());
						
						this.currentOperation.run();
						
						if (!this.cancelled && th[0] != null) {
							throw th[0];
						}
						
						if (this.cancelled) {
							return;
						}
						
						this.updateProgress();
					}
				}
				
				// In checksum-stream mode calculateBlocks already set the file checksum; here it
				// is read only after every block's bytes went through the stream.
				if (!this.useChecksumStream) {
					this.fileChecksum = in.getChecksum();
					this.log.debug("UploadOperation", "File checksum = " + this.fileChecksum);
				}
			}
			finally {
				if (in != null) {
					in.close();
				}
			}
		}
		else {
			this.log.debug("UploadOperation", "No parts need uploading");
		}
	}
	
	/**
	 * Progress in bytes is the full size once every block has a token, otherwise uploaded blocks
	 * times blockSize; e.g. 3 of 5 blocks of 1000 bytes gives 3000.
	 */
	private void updateProgress() {
		long progress;
		if (this.countUploadedParts() == this.blocks.size()) {
			progress = this.fileSize;
		}
		else {
			progress = this.countUploadedParts() * this.blockSize;
		}
		
	}

	/**
	 * Counts blocks holding a server token; a block gains one only after its upload and checksum
	 * check succeed.
	 */
	private int countUploadedParts() {
		int count = 0;
		for (int i = 0; i < this.blocks.size(); i++) {
			Block block = (Block)this.blocks.elementAt(i);
			if (block.token != null) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Builds the one-file request for the file post. The content token is either the single token
	 * from the content query or the block tokens joined by commas in file order, e.g. tokens a, b,
	 * c give "a,b,c". Both attribute arrays must be non-null; an empty one adds nothing.
	 */
	private Files buildFilesRequest() {
		
		Files files = new Files();
		
		com.bridato.lcc.dv.model.File file = new com.bridato.lcc.dv.model.File();
		file.setName(this.fileName);
		file.setDescription(this.fileDescription);
		file.setChecksum(this.fileChecksum);
		file.setSize(new Long(this.fileSize));
		
		StringBuffer parts = new StringBuffer();
		
		if (this.contentToken == null) {
			for (int i = 0; i < this.blocks.size(); i++) {
				Block block = (Block)this.blocks.elementAt(i);
				parts.append(block.token);
				if (i < this.blocks.size() - 1) {
					parts.append(",");
				}
			}
		}
		else {
			parts.append(this.contentToken);
		}
		file.setContentToken(parts.toString());

		for (int i = 0; i < this.clientAttributes.length; i++) {
			file.addAttribute("clientAttribute", this.clientAttributes[i]);
		}
		for (int i = 0; i < this.systemAttributes.length; i++) {
			file.addAttribute("systemAttribute", this.systemAttributes[i]);
		}

		files.getFiles().addElement(file);
		
		return files;
	}

	/**
	 * Fills blocks and sets fileSize. In checksum-stream mode the whole file is read once: each
	 * block's bytes go into a separate SHA-256 digest that is finished and reset whenever
	 * blockSize bytes accumulate, while the stream's own digest yields the file checksum.
	 * Otherwise sizes come from the file length and no checksums are computed.
	 */
	private void calculateBlocks() throws IOException {
		long fileSize;
		this.log.debug("UploadOperation", "Entering calculateBlocks");
		if (this.useChecksumStream) {
			MessageDigest messageDigest = this.platform.getMessageDigest("SHA-256");
			byte[] buf = new byte[this.readBufferSize];
			int read;
			fileSize = 0;
			int currentBlockSize = 0;
			this.log.debug("UploadOperation", "currentBlockSize = " + currentBlockSize);
			ChecksumInputStream in = null;
			try {
				in = new ChecksumInputStream(this.platform.getFileStreamFactory().openInputStream(this.localFilePath), this.platform, "SHA-256");
				while ((read = in.read(buf)) > 0) {
					
					if (this.cancelled) {
						return;
					}
					
					this.log.debug("UploadOperation", "Read " + read + " bytes");

					fileSize += read;
					int bytesLeftToProcess = read;
					while (bytesLeftToProcess > 0) {
						
						if (this.cancelled) {
							return;
						}

						this.log.debug("UploadOperation", "bytesLeftToProcess = " + bytesLeftToProcess);
						
						// Bytes that leave the open block short of blockSize are hashed into it;
						// otherwise only the bytes completing it are hashed and the rest go on to
						// the next block. E.g. blockSize 10 with an 8-byte buffer: the first read
						// leaves 8 bytes open, the second closes a block with 2 bytes from offset
						// 0, then hashes 6 from offset 2.
						if (bytesLeftToProcess + currentBlockSize < this.blockSize) {
							this.log.debug("UploadOperation", "Not enough bytes read to fill block");
							messageDigest.update(buf, read - bytesLeftToProcess, bytesLeftToProcess);
							currentBlockSize += bytesLeftToProcess;
							this.log.debug("UploadOperation", "currentBlockSize = " + currentBlockSize);
							bytesLeftToProcess = 0;
						}
						else {
							Block block = new Block();
							messageDigest.update(buf, read - bytesLeftToProcess, this.blockSize - currentBlockSize);
							block.checksum = Hex.encode(messageDigest.digest(), false);
							block.size = this.blockSize;
							this.blocks.addElement(block);
							this.log.debug("UploadOperation", "Added block with size = " + block.size + " and checksum = " + block.checksum);
							messageDigest.reset();
							bytesLeftToProcess -= this.blockSize - currentBlockSize;
							currentBlockSize = 0;
							this.log.debug("UploadOperation", "currentBlockSize = " + currentBlockSize);
						}
					}
				}
			}
			finally {
				if (in != null) {
					in.close();
				}
			}
				
			// A partly filled final block becomes a shorter last block; an empty file gives no
			// blocks and size zero.
			if (currentBlockSize > 0) {
				Block block = new Block();
				block.checksum = Hex.encode(messageDigest.digest(), false);
				block.size = currentBlockSize;
				this.blocks.addElement(block);
				this.log.debug("UploadOperation", "Added block with size = " + block.size + " and checksum = " + block.checksum);
			}
			
			this.fileSize = fileSize;
			this.fileChecksum = in.getChecksum();
			this.log.debug("UploadOperation", "File checksum = " + this.fileChecksum);
		}
		else {
			long fileSize2 = this.platform.getFileFactory().getFile(this.localFilePath).length();
			// A zero or negative length is rejected, in this mode only.
			if (fileSize2 <= 0L) {
				throw new IllegalArgumentException("Invalid localFilePath");
			}

			this.fileSize = fileSize2;
			// E.g. 25 bytes with blockSize 10 gives two blocks of 10 and a last block of 5; the
			// remainder fits in int because it is below blockSize.
			int remainder = (int) (this.fileSize % this.blockSize);
			
			long quotient = this.fileSize / this.blockSize;
			for (int i = 0; i < quotient; i++) {
				Block block = new Block();
				block.size = this.blockSize;
				this.blocks.addElement(block);
			}
			
			if (remainder != 0) {
				Block block = new Block();
				block.size = remainder;
				this.blocks.addElement(block);
			}
		}
		
		this.log.debug("UploadOperation", "File size = " + this.fileSize);
	}

}
