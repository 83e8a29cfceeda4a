/*
 * Maps HTTP endpoints under the dblayer path to apiService, one method per endpoint, each handing
 * its raw input to the service and returning the service's ResponseEntity unchanged. The only
 * state is the service injected through the constructor, and @CrossOrigin lets browser pages from
 * other origins call every endpoint.
 */
package com.talririo.dbl;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@CrossOrigin
@RestController
@RequestMapping(path = "dblayer")
public class apiController {

	private final apiService service;

	public apiController(apiService service) {
		this.service = service;
	}
	
	@PostMapping(path = "/CreateUserDetails/")
	public ResponseEntity<APIResponse> CreateUserDetails(@RequestBody String strUserDetails) {
		return service.CreateUserDetails(strUserDetails);
	}

	@GetMapping(path = "/GetUserDetails/{email}")
	public ResponseEntity<APIResponse> GetUserDetails(@PathVariable("email") String email) {
		return service.GetUserDetails(email);
	}

	@PutMapping(path = "/UpdateUserDetails/")
	public ResponseEntity<APIResponse> UpdateUserDetails(@RequestBody String JSONData) {
		return service.UpdateUserDetails(JSONData);
	}
	
	@PostMapping(path = "/LoginUser/")
	public ResponseEntity<APIResponse> LoginUser(@RequestBody String strUserDetails) {
		return service.LoginUserCheck(strUserDetails);
	}
	
	@PostMapping(path = "/UploadFileDetails/")
	public ResponseEntity<APIResponse> UploadFileDetails(@RequestParam("file") MultipartFile file, @RequestParam("userid")int userId) {
		return service.UploadFileDetails(file, userId);
	}
	
	@DeleteMapping(path = "/DeleteFileDetails/")
	public ResponseEntity<APIResponse> DeleteFileDetails(@RequestBody String strDocDetails) {
		return service.DeleteFileDetails(strDocDetails);
	}
	
	@GetMapping(path = "/GetDocumetsDetails/{UserId}")
	public ResponseEntity<APIResponse> GetDocumetsDetails(@PathVariable("UserId") long UserId) {
		return service.GetDocumetsDetails(UserId);
	}
	
	/**
	 * The username is the last path segment; the request body is not read.
	 */
	@PostMapping(path = "/retrievepass/{id}")
	public ResponseEntity<APIResponse> GetUserCredentials(@PathVariable("id") String strUserName) {
        System.out.println("test the Retrieve password function");
		return service.GetUserCredentials(strUserName);
				
	}
}
